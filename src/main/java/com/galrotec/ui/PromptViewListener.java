/*
 * Told whether the user clicked a channel or a news item in the prompt window.
 */
package com.galrotec.ui;

public interface PromptViewListener {
	public void channelSelected(PromptViewEvent event);

	public void newsItemSelected(PromptViewEvent event);
}
