/*
 * Holds one push message's id, date, partner id, subject and body under capitalized field names;
 * all five have setters, while only the date, subject and body have getters, so id and partner id
 * can be stored but not read back through this class.
 */
package com.selralio.kheni.nuktamember.Model;

/** A push message of PushMsgList, also cached as JSON. */
public class PushMsgModel {
    private String ID, MessageDate, PartnerID, MessageSubject, MessageBody;

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getMessageDate() {
        return MessageDate;
    }

    public void setMessageDate(String messageDate) {
        MessageDate = messageDate;
    }

    public void setPartnerID(String partnerID) {
        PartnerID = partnerID;
    }

    public String getMessageSubject() {
        return MessageSubject;
    }

    public void setMessageSubject(String messageSubject) {
        MessageSubject = messageSubject;
    }

    public String getMessageBody() {
        return MessageBody;
    }

    public void setMessageBody(String messageBody) {
        MessageBody = messageBody;
    }
}
