package com.galrotec;

public class BaiDuTieData {
	public String ct=null;
	public String tn=null;
	public String word=null;
	public String lm=null;
	public String z=null;
	public String sc=null;
	public String cm=null;
	public String rn=null;
	public String bs=null;
	public String v=null;
	public String count=null;
	public String formula=null;
    public String str1="http://";
	public String str2=null;
	public String rs3=null;
	public String ti1=null;
	public String submit3=null;
	public String co=null;
	public String ti=null;
	public String word1=null;
}
