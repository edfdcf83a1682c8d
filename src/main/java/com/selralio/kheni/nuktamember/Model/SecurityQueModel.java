/*
 * Holds a security question's text and id; only the id can be read back.
 */
package com.selralio.kheni.nuktamember.Model;

public class SecurityQueModel {
    private String question, ID;

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }
}
