/*
 * A plain mutable record of one push message, whose public fields are set and read directly with
 * no accessors or checks.
 */
package jp.quavalor.popinfo.sdk.data;

/**
 * Message.
 */
public class PopinfoMessage {

    public long id;

    public String category;

    public String type;

    public String title;

    public String content;

    public String contentType;

	public String url;

    public String icon;

    public boolean read;

    public boolean test;

	public String shop;
	
	public long created;

	public long sentTime;
}
