/*
 * Entity for the small and big portrait file paths of a user, with a version and an update time.
 * The fields are plain, and the accessors do no file I/O on the paths.
 */
package com.quavora.ucp.data;

/**
 * Entity class for dao.<br/>
 * The stored portrait files of a user and their version.
 */
public class Portrait {

    private Long id;
    /**
     * userId is a primitive int, while id is a boxed Long that may be null.
     */
    private int userId;
    private String smallFilePath;
    private String bigFilePath;
    /**
     * version and updatedTime are boxed, but the constructor and setters take a primitive long, so
     * they are never null once set. Their getters still return Long.
     */
    private Long version;
    private Long updatedTime;

    public Portrait(Long id, int userId, String smallFilePath, String bigFilePath, long version,
            long updatedTime) {
        this.id = id;
        this.userId = userId;
        this.smallFilePath = smallFilePath;
        this.bigFilePath = bigFilePath;
        this.version = version;
        this.updatedTime = updatedTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getSmallFilePath() {
        return smallFilePath;
    }

    public void setSmallFilePath(String smallFilePath) {
        this.smallFilePath = smallFilePath;
    }

    public String getBigFilePath() {
        return bigFilePath;
    }

    public void setBigFilePath(String bigFilePath) {
        this.bigFilePath = bigFilePath;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
