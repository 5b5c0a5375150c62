/*
 * Offers the channels and folders of a ChannelsModel as type-ahead matches, keeping those whose
 * title contains the typed string, and supplies each match's title as its display text.
 */
package com.galrotec.ui.typeahead;

import com.galrotec.Channel;
import com.galrotec.ChannelsModel;

import java.util.ArrayList;
import java.util.Vector;

public class ChannelTypeAheadDataProvider implements TypeAheadDataProvider {

	ChannelsModel model = null;
	
	public ChannelTypeAheadDataProvider(ChannelsModel model){
		this.model = model;
	}
	
	public Object[] getData(String str) {
		ArrayList list = new ArrayList();
		if(model!=null){
			Vector channels = model.getAllChannelsAndFolders();
			Channel channel = null;
			for(int i=0;i<channels.size();i++){
				channel = (Channel)channels.get(i);
				// The test ignores case, so typing "new" keeps a title "My News", since "my
				// news".indexOf("new") is 3.
				if(channel.getTitle().toLowerCase().indexOf(str.toLowerCase())>=0)
					list.add(channel);
			}
		}
		return list.toArray();
		
	}

	public String getText(Object obj) {
		String ret = null;
		if(obj instanceof Channel)
			ret = ((Channel)obj).getTitle();
		return ret;
	}

}
