// Stand-in for the IM SDK's friend update request (an IM SDK stand-in talking to stubs/server).
// Java, so that Kotlin callers can both assign `friendUserIDs` and call `setRemark(..)`.
package io.openim.android.sdk.models;

/** A blank remark clears it. */
public class UpdateFriendsReq {
    private String[] friendUserIDs;
    private String remark;

    public String[] getFriendUserIDs() { return friendUserIDs; }
    public void setFriendUserIDs(String[] friendUserIDs) { this.friendUserIDs = friendUserIDs; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
}
