package com.galrotec.util;

import com.galrotec.Channel;
import com.galrotec.ChannelsModel;

import java.util.Vector;

/**
 * utility to compare channels model
 */
public class ChannelsModelDiffUtil {
	/**
	 * Returns four vectors: only local, only server, and paired local/server channels whose titles
	 * differ at the same index. Level 0 compares all channels flat; level 1 compares top level and
	 * descends one group deep; any other level returns four empty vectors.
	 */
	public static Vector[] getChannelsModelDiff(ChannelsModel localModel, ChannelsModel serverModel, int level) {
		Vector[] result = new Vector[4];
		result[0] = new Vector();//only in local
		result[1] = new Vector();//only on server
		result[2] = new Vector();//local side of a title change
		result[3] = new Vector();//server side of a title change
		Vector localChildren = null;
		Vector serverChildren = null;
		if (level == 0) {
			localChildren =localModel.getAllChannels();
			serverChildren = serverModel.getAllChannels();
			Channel localChannel = null;
			Channel serverChannel = null;
			int pos = -1;	
			//check local children with server children
			for(int i=0; i<localChildren.size(); i++) {
				localChannel = (Channel)localChildren.get(i);
				// Matching uses Channel.equals via indexOf, so a title change only shows when
				// equals ignores the title.
				pos = serverChildren.indexOf(localChannel);
				if (pos == -1) {
					result[0].add(localChannel);
				} else {
					serverChannel = (Channel)serverChildren.get(pos);
					//check if title changed
					if (localChannel.getTitle() == null ? serverChannel.getTitle() != null
							: !localChannel.getTitle().equals(serverChannel.getTitle())) {
						// result[2] and result[3] are filled together so index i in each refers to
						// the same channel pair.
						result[2].add(localChannel);
						result[3].add(serverChannel);
					}
				}
			}//end of check localChildren size
			//check server children with local children
			for (int i=0; i<serverChildren.size(); i++) {
				serverChannel = (Channel)serverChildren.get(i);
				pos = localChildren.indexOf(serverChannel);
				if (pos == -1) {
					result[1].add(serverChannel);
				}
			}//end of check serverChildren size
		} else if (level == 1) {
			localChildren =localModel.getLevelOneChildChannels();
			serverChildren = serverModel.getLevelOneChildChannels();
			Channel localChannel = null;
			Channel serverChannel = null;
			int pos = -1;	
			//check local children with server children
			for(int i=0; i<localChildren.size(); i++) {
				localChannel = (Channel)localChildren.get(i);
				pos = serverChildren.indexOf(localChannel);
				if (pos == -1) {
					result[0].add(localChannel);
				} else {
					serverChannel = (Channel)serverChildren.get(pos);
					//check if title changed
					if (localChannel.getTitle() == null ? serverChannel.getTitle() != null
							: !localChannel.getTitle().equals(serverChannel.getTitle())) {
						result[2].add(localChannel);
						result[3].add(serverChannel);
					}
					//if serverChannel is a group (type 0),
					//need to check children
					if (serverChannel.getType() == Channel.CHANNEL_FOLDER) {					
						//check sub group's channels
						Vector[] diffs = getGroupChannelsDiff(localChannel.getChildren(), serverChannel.getChildren());
						result[0].addAll(diffs[0]);
						result[1].addAll(diffs[1]);
						result[2].addAll(diffs[2]);
						result[3].addAll(diffs[3]);
					}
				}				
			}//end of check localChildren size
			//check server children with local children
			for (int i=0; i<serverChildren.size(); i++) {
				serverChannel = (Channel)serverChildren.get(i);
				pos = localChildren.indexOf(serverChannel);
				if (pos == -1) {
					result[1].add(serverChannel);
				}
			}//end of check serverChildren size
		}

		return result;
	}
	
	/**
	 * Flat diff of two child lists with the same four-vector layout, so callers can append each
	 * slot directly.
	 */
	protected static Vector[] getGroupChannelsDiff(Vector localChannels, Vector serverChannels){
		Vector[] result = new Vector[4];
		result[0] = new Vector();//only in local
		result[1] = new Vector();//only on server
		result[2] = new Vector();//local side of a title change
		result[3] = new Vector();//server side of a title change
		Channel localChannel = null;
		Channel serverChannel = null;
		int pos = -1;
		//check local children with server children
		for(int i=0; i<localChannels.size(); i++) {
			localChannel = (Channel)localChannels.get(i);
			pos = serverChannels.indexOf(localChannel);
			if (pos == -1) {
				result[0].add(localChannel);
			} else {
				serverChannel = (Channel)serverChannels.get(pos);
				//check if title changed
				if (localChannel.getTitle() == null ? serverChannel.getTitle() != null
						: !localChannel.getTitle().equals(serverChannel.getTitle())) {
					result[2].add(localChannel);
					result[3].add(serverChannel);
				}
			}
		}//end of check localChildren size
		//check server children with local children
		for (int i=0; i<serverChannels.size(); i++) {
			serverChannel = (Channel)serverChannels.get(i);
			pos = localChannels.indexOf(serverChannel);
			if (pos == -1) {
				result[1].add(serverChannel);
			} 
		}//end of check serverChildren size
		return result;
	}
}
