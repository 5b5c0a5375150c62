package com.galrotec.ui.typeahead;

/**
 * DataProvider for TypeAheadController.
 */
public interface TypeAheadDataProvider {
	/**
	 * Get a array of input value,through the input string.
	 * @param str The String,which TypeAheadController has input.
	 * @return Object[] array of input value,must provide this object,and not null,but can hvae zero element.
	 */
	public Object[] getData(String str);
	/**
	 * Get the String value of a individual input value.
	 * @param obj Object a input value, which is a individual ,which returned from getData().
	 * @return String the string value of a individual input value.
	 */
	public String getText(Object obj);
	
}
