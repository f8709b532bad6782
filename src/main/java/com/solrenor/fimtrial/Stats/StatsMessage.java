/*
 * Holds one statistics event: a numeric type code, two app ids, two sources, five data slots and a
 * comment, stamped with the time the object was created. toString renders these as
 * ampersand-joined key=value pairs in a fixed order. StatsEngine uses that string as the body of
 * the query it sends, and reads the type through getType.
 */
package com.solrenor.fimtrial.Stats;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsMessage
{
    /**
     * Event type codes passed as the type argument and written out as "type="; the values 14 to 17
     * are not defined here.
     */
    public static final int TYPE_ISSUE_DOWNLOAD = 1;

    public static final int TYPE_ISSUE_OPENING = 2;

    public static final int TYPE_PAGE_DISPLAY = 3;

    public static final int TYPE_ELEMENT_START = 4;

    public static final int TYPE_INFO_OS = 5;

    public static final int TYPE_INFO_HARDWARE = 6;

    public static final int TYPE_INFO_READER = 7;

    public static final int TYPE_ISSUE_CLOSING = 8;

    public static final int TYPE_END_OF_READING = 9;

    public static final int TYPE_INFO_SCREEN = 10;

    public static final int TYPE_ISSUE_SCAN = 11;

    public static final int TYPE_ISSUE_STARTDOWNLOAD = 12;

    public static final int TYPE_BEGIN_STREAMING = 13;

    public static final int TYPE_HTML5_APP_OPENING = 18;

    private Date mDate;

    private String mAppId;

    private String mAppId2;

    private int mType;

    private String mSource;

    private String mSource2;

    private String mData;

    private String mData2;

    private String mData3;

    private String mData4;

    private String mData5;

    private String mComment;

    public StatsMessage(String appId, String appId2, int type, String source, String source2, String data,
            String data2, String data3, String data4, String data5, String comment)
    {
        // The timestamp records when the message was built, not when it is transmitted.
        mDate = new Date();

        mAppId = appId;
        mAppId2 = appId2;
        mType = type;
        mSource = source;
        mSource2 = source2;
        mData = data;
        mData2 = data2;
        mData3 = data3;
        mData4 = data4;
        mData5 = data5;
        mComment = comment;
    }

    public int getType()
    {
        return mType;
    }

    @Override
    public String toString()
    {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads; it uses the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Values are inserted as they are, without URL-encoding, and null fields render as "null".
        // For example, a page-display message gives "...&type=3&source=...".
        return "date=" + dateFormat.format(mDate) + "&appId=" + mAppId + "&appId2=" + mAppId2 + "&type=" + mType
                + "&source=" + mSource + "&source2=" + mSource2 + "&data=" + mData + "&data2=" + mData2 + "&data3="
                + mData3 + "&data4=" + mData4 + "&data5=" + mData5 + "&comment=" + mComment;
    }

}
