/*
 * Holds the fields of one listing row for display and sorting. getDate turns the date text back
 * into a Date for ordering by time, parsing it with CoFile.DATE_FORMAT on every call.
 */
package com.ap.DroidFtp;

import cz.dhl.io.CoFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the listing: the (wrapped) name, the date text, the size in whole KB (-1 for folders)
 * and the size text.
 */
public class FileBean {
	private String name, dte, tSize;
	private long size;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDte() { return dte; }
	public void setDte(String dte) { this.dte = dte; }
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public String getTSize() { return tSize; }
	public void setTSize(String tSize) { this.tSize = tSize; }

	/**
	 * The Date that the date text stands for, in the form of CoFile.lastModifiedString; text that
	 * is not such a date sorts as the oldest.
	 */
	public Date getDate() {
		try {
			// A fresh SimpleDateFormat per call, because that class keeps parse state and is not
			// thread-safe.
			return new SimpleDateFormat(CoFile.DATE_FORMAT).parse(dte);
		} catch (ParseException e) {
			return new Date(0);
		}
	}
}
