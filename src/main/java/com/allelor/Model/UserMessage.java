/*
 * Holds one message addressed to a user as a mutable bean with plain getters and setters and no
 * logic. Fields never set read as 0, false or null, and every setter stores its argument
 * unchanged.
 */
package com.allelor.Model;

public class UserMessage {

    private int id;
    /**
     * read defaults to false, so a new instance counts as unread until setRead(true). Because the
     * getter is isRead, bean tools see the property name read.
     */
    private boolean read;
    private String message_type;
    /**
     * messageable_type and messageable_id are a text and an int pair set independently. Nothing
     * ties them together, so one can be set without the other.
     */
    private String messageable_type;
    private int messageable_id;
    /**
     * status is a bare int, and no range is checked.
     */
    private int status;
    private String send_mode;
    private String subject;
    private String content;
    /**
     * user_id and account_id are independent ints, and nothing checks that the user belongs to the
     * account.
     */
    private int user_id;
    private int account_id;
    /**
     * created_at and updated_at are 32-bit ints. The update side has only updated_at, with no
     * updated_by, updated_method or updated_ip fields.
     */
    private int created_at;
    private String created_by;
    private String created_method;
    private String created_ip;
    private int updated_at;

    public int getAccount_id() {
        return account_id;
    }

    public String getContent() {
        return content;
    }

    public int getCreated_at() {
        return created_at;
    }

    public String getCreated_by() {
        return created_by;
    }

    public String getCreated_ip() {
        return created_ip;
    }

    public String getCreated_method() {
        return created_method;
    }

    public int getId() {
        return id;
    }

    public String getMessage_type() {
        return message_type;
    }

    public int getMessageable_id() {
        return messageable_id;
    }

    public String getMessageable_type() {
        return messageable_type;
    }

    public String getSend_mode() {
        return send_mode;
    }

    public int getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public int getUpdated_at() {
        return updated_at;
    }

    public int getUser_id() {
        return user_id;
    }

    /**
     * Named isRead rather than getRead because the field is a boolean.
     */
    public boolean isRead() {
        return read;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreated_at(int created_at) {
        this.created_at = created_at;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public void setCreated_ip(String created_ip) {
        this.created_ip = created_ip;
    }

    public void setCreated_method(String created_method) {
        this.created_method = created_method;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public void setMessageable_id(int messageable_id) {
        this.messageable_id = messageable_id;
    }

    public void setMessageable_type(String messageable_type) {
        this.messageable_type = messageable_type;
    }

    /**
     * Marking a message read changes only this flag, and updated_at is not touched.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSend_mode(String send_mode) {
        this.send_mode = send_mode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setUpdated_at(int updated_at) {
        this.updated_at = updated_at;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
