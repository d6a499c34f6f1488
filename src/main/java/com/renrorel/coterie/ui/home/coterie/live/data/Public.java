/*
 * Holds one live card of a space's list as plain fields with getters. Only joined has a setter, so
 * it is the one field the app changes after loading. With the default constructor, strings start
 * empty, numbers zero and booleans false.
 */
package com.renrorel.coterie.ui.home.coterie.live.data;

import java.io.Serializable;

/**
 * One live in a space's list (a card). status: 1 upcoming, 2 live, 3 ended, 4 paused; payType: 1
 * free, 2 paid (price in cents); replayStatus 2 while the replay is made, 3 when it can be watched.
 */
public class Public implements Serializable {
    private String liveId = "";
    private String coterieId = "";
    private String title = "";
    private String guestId = "";
    private String guestName = "";
    private String guestAvatar = "";
    private String cover = "";
    /**
     * Read together with replayStatus by isReplayCoverVisible: status 3 with replayStatus 2 shows
     * the replay cover.
     */
    private int status;
    private int preview;
    private long startTime;
    private long duration;
    private int replayStatus;
    private int replayVisible;
    private int showCount;
    private int viewCount;
    private int userCount;
    private int onlineCount;
    private int signedCount;
    private int payType;
    private int price;
    private boolean signedUp;
    private boolean joined;
    /**
     * Read by PublicUtils.isHidden to pick out cards the admins hid.
     */
    private boolean hidden;
    private boolean minimizeEnabled;

    public String getLiveId() { return liveId; }
    public String getCoterieId() { return coterieId; }
    public String getTitle() { return title; }
    public String getGuestId() { return guestId; }
    public String getGuestName() { return guestName; }
    public String getGuestAvatar() { return guestAvatar; }
    /**
     * Another name for getGuestAvatar, returning the same field.
     */
    public String getAvatar() { return guestAvatar; }
    public String getCover() { return cover; }
    /**
     * Another name for getCover, returning the same field.
     */
    public String getCoverImage() { return cover; }
    public int getStatus() { return status; }
    public int getPreview() { return preview; }
    public long getStartTime() { return startTime; }
    public long getDuration() { return duration; }
    public int getReplayStatus() { return replayStatus; }
    public int getReplayVisible() { return replayVisible; }
    public int getShowCount() { return showCount; }
    public int getViewCount() { return viewCount; }
    public int getUserCount() { return userCount; }
    public int getOnlineCount() { return onlineCount; }
    public int getSignedCount() { return signedCount; }
    public int getPayType() { return payType; }
    public int getPrice() { return price; }
    public boolean getSignedUp() { return signedUp; }
    public boolean isJoined() { return joined; }
    /**
     * The only setter, letting a screen mark the card joined locally without reloading the list.
     */
    public void setJoined(boolean joined) { this.joined = joined; }
    public boolean isHidden() { return hidden; }
    public boolean getMinimizeEnabled() { return minimizeEnabled; }
}
