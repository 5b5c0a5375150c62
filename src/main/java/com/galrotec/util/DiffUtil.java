package com.galrotec.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

/**
 * find out if two lists have any difference.
 * 
 * It is to capture the differences between two vectors. 
The output of the diff method is an int array of the same size as
the second input vector.
For each element in the second input vector, the corresponding element
in output int array tells if any difference that element introduces
to the first vector.
If the element in the second vector is a new element to the first vector,
-1 is returned.
Otherwise an int x is returned, which is the position of the matching
element in the first vector.
 */
public class DiffUtil {
	private static int FORWARD_COMPARE_STEPS = 5;
	
	/**
	 * Returns, for each target element, its matched source index or -1, aiming for matches that
	 * increase along the target. Example: source [a,b,c], target [b,a,c] gives [-1,0,2] since b
	 * then a would run backwards.
	 */
	public static int[] getDiff(Vector source, Vector target) {
		//the meet of each element between source and target
		int[] firstMeet = new int[target.size()];
		//the best meet of each element between source and target
		int[] bestMeet = new int[target.size()];
		//the size of source
		int sourceLen = source.size();
		//the size of target
		int targetLen = target.size();

		//get firstMeet/bestMeet array
		int j = 0;
		//get first meet
		for (int i = 0; i < targetLen; i++) {
			// First equal source element wins, so duplicates in source always start at their
			// earliest position.
			for (j = 0; j < sourceLen; j++) {
				if (target.get(i).equals(source.get(j))) {
					//first meet
					firstMeet[i] = j;
													
					break;
				}
			}
			//no meet
			if (j == sourceLen) {
				firstMeet[i] = -1;
			}
			bestMeet[i] = -1;
		}
		//end of go through target

		for (int i = 0; i < targetLen; i++) {
			Logger.log(
				"meet "
					+ i
					+ ":"
					+ firstMeet[i]);
		}

		//indexes of the following elements that have a meet
		int[] nextMeet = new int[FORWARD_COMPARE_STEPS];
		//the last best seed in source
		int lastBestMeet = -1;
		//get next meet and current best meet
		for (int i = 0; i < targetLen - 1; i++) {
			Logger.log(
				"begin check:" + i);
			if (firstMeet[i] != -1) {
				int nextMeetNum = 0;				
				//get next meet
				for (int k = i + 1; k < targetLen; k++) {
					if (firstMeet[k] != -1) {
						nextMeet[nextMeetNum] = k;
						Logger.log(
							"next meet found:" + nextMeet);					
						nextMeetNum++;
						if (nextMeetNum == FORWARD_COMPARE_STEPS)
							break;
					}
				}
				
				if (nextMeetNum == 0) {
					//no more next meet
					//set it as best meet
					bestMeet[i] = firstMeet[i];
					lastBestMeet = bestMeet[i];
					Logger.log(
						"no next meet found, exit");
					// Ends the whole scan, not just this element, since no later element has a
					// match.
					break;
				}
				
				//check order
				boolean isMeetInRightOrder = true;

				// A match at or before the last accepted one would break ascending order, so a
				// later copy is searched for.
				if (firstMeet[i] <= lastBestMeet) {
					//the meet is before last best meet
					//try to find another meet
					boolean meetAfterLastBest = false;

					int nextMeetAfterCurrent = firstMeet[nextMeet[0]];
					//the next meet has been changed to less than current meet
					//check forward
					if (nextMeetAfterCurrent <= lastBestMeet) {
						// May return -1, which leaves the following range empty.
						nextMeetAfterCurrent = getFirstMeetAfter(source, target.get(nextMeet[0]), lastBestMeet+1);
					}
					for (int k = lastBestMeet + 1; k < nextMeetAfterCurrent; k++) {
						//check if any element before nextMeet that meet                            	
						if (target.get(i).equals(source.get(k))) {
							meetAfterLastBest = true;
							Logger.log(
								"found another meet after lastBestMeet:"
									+ k);
							// Rewriting firstMeet moves the element to a later duplicate and
							// affects checks on later elements.
							firstMeet[i] = k;
							break;
						}
					}
					//any meet before next meet or last best meet?
					//no, we cannot set current element to any thing
					//go to next element
					if (!meetAfterLastBest) {
						continue;
					}
				}
				for (int k = 0; k < nextMeetNum; k++) {					
					// Rejects the current match when a nearby later match falls between
					// lastBestMeet and it.
					if (firstMeet[i] > firstMeet[nextMeet[k]]
						&& firstMeet[nextMeet[k]] > lastBestMeet) {
						//wrong order
						isMeetInRightOrder = false;
						break;
					}
				}
				//end of meet check
				//if the current meet is in right order
				//set it as best meet and search next
				if (isMeetInRightOrder == true) {
					bestMeet[i] = firstMeet[i];
					lastBestMeet = bestMeet[i];
					Logger.log(
						"first meet is in right order, set bestMeet:"
							+ bestMeet[i]);
					Logger.log(
						"lastbestMeet:"
							+ lastBestMeet);													
					//go to next element
					continue;
				} else {
					Logger.log(
						"first meet is not in right order, need to discard current meet");
				}
				for (int k = i + 2; k < targetLen; k++) {
					if (firstMeet[k] > firstMeet[nextMeet[0]]
						&& firstMeet[k] < firstMeet[i]) {
						//if there is other meet in current element and next element
						//and next meet is ok
						//skip current meet
						Logger.log(
							"if there is other meet <current meet and >next meet, so next meet may be better:"
								+ firstMeet[nextMeet[0]]);
						//set current element's best meet to -1
						bestMeet[i] = -1;
						Logger.log(
							"lastbestMeet:"
								+ lastBestMeet);							
						break;
					}
				}//end of check any before current and after next meet
				//go to next element
				continue;
			} else {
				//set current element's best meet to -1
				Logger.log(
					"if no meet found, set bestMeet to -1:"
						+ i);				
				bestMeet[i] = -1;
			}
		}
		// The final element is kept only if it keeps the order ascending; also guards the empty
		// target.
		if (targetLen > 0 && firstMeet[targetLen-1] > lastBestMeet) {
			bestMeet[targetLen-1] = firstMeet[targetLen-1];
		}
		return bestMeet;
	}
	
	private static int getFirstMeetAfter(Vector source, Object targetElement, int from) {
		for (int i=from; i<source.size(); i++) {
			if (source.get(i).equals(targetElement)) {
				return i;
			}
		}
		return -1;
	}
	
	public static void diffFile(String file1, String file2) {
		try {
			FileReader reader = new FileReader(file1);
			BufferedReader in = new BufferedReader(reader);
			Vector source = new Vector();
			Vector target = new Vector();
			
			String line = "";
			// Reads every line of each file into a vector; lines compare by String.equals.
			while (line != null) {
				line = in.readLine();
				if (line != null) {
					source.add(line);
				}
			}
			in.close();
			
			reader = new FileReader(file2);
			in = new BufferedReader(reader);
			line = "";
			while (line != null) {
				line = in.readLine();
				if (line != null) {
					target.add(line);
				}
			}
			in.close();
			
			int[] diffArray = DiffUtil.getDiff(source, target);
			showDiff(source, target, diffArray);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private static void showDiff(Vector source, Vector target, int[] diffArray) {
		int currentSource = 0;
		int currentTarget = 0;
		// Writes interleaved lines: unmatched target lines, then source lines up to the next
		// matched index, then that target line.
		while (currentSource < source.size() || currentTarget < target.size()) {
			//if some lines at the beginning
			//of the target are definitely inserted
			while (currentTarget < target.size() && diffArray[currentTarget] == -1) {
				Logger.log(
					"file2:"
					+ diffArray[currentTarget]+" "+
					 target.get(currentTarget));
				currentTarget += 1;
			}
			//common part
			if (currentTarget < target.size()) {
				while (currentSource < source.size() && currentSource <= diffArray[currentTarget]) {
					if (currentSource == diffArray[currentTarget]) {
						Logger.log(
							"file1:"
							+ currentSource+" "+
							 source.get(currentSource));
					} else {
						Logger.log(
							"file1:"
							+ currentSource+" "+
							 source.get(currentSource));
					}
					currentSource += 1;
				}						
			} else {
				//if there are lines at the end of source missing on target
				while (currentSource < source.size()) {
					Logger.log(
						"file1:"
						+ currentSource+" "+
						 source.get(currentSource));
					currentSource += 1;
				}												
			}
			
			//let target move forward
			if (currentTarget < target.size()) {
				Logger.log(
					"file2:"
					+ diffArray[currentTarget]+" "+
					 target.get(currentTarget));
				currentTarget += 1;
			}
		} //end of go through source and target
		for (int i=0; i< source.size(); i++) {
			Logger.log(i+" "+
					source.get(i));
		}
		for (int i=0; i< target.size(); i++) {
			Logger.log(
				diffArray[i]+" "+
					target.get(i));
		}		
	}
}
