/*
 * Holds one crash record: a row id, the logged text and the time it was recorded. CrashLogDao
 * reads and writes these fields in the CRASH_LOG table.
 */
package com.quavora.ucp;

import java.util.Date;

/**
 * Entity mapped to table "CRASH_LOG".
 */
public class CrashLog {

    /**
     * Stays null until an insert assigns the row id through CrashLogDao.
     */
    private Long id;
    private String log;
    private Date date;

    public CrashLog() {
    }

    public CrashLog(Long id) {
        this.id = id;
    }

    public CrashLog(Long id, String log, Date date) {
        this.id = id;
        this.log = log;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
