/*
 * Holds one news entry whose text is normalized once at construction and whose date string is
 * parsed as yyyy-MM-dd into both a LocalDate and a medium localized display string. isVisible
 * filters entries by client or web audience and by a comma- or space-separated database list.
 * toHTML renders the entry, and that same HTML string decides equals and hashCode, while compareTo
 * sorts newest first using the LocalDate.
 */
package com.brasavia.launch.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.Date;

/**
 * A simple class that represents a news item.
 */
public class NewsItem implements Comparable<NewsItem>, Serializable {

    private Integer issueId;
    
    /**
     * date starts as "" so it stays empty when no date is given, and toHTML then leaves out the
     * "Posted" line.
     */
    private String databases, title, body, date = "";

    private boolean isVisibleClient, isVisibleWeb;

    /**
     * The parsed date, which orders the items; null when no date was given.
     */
    private LocalDate localDate;

    public NewsItem(Integer issueId, String title, String body, String date, String databases, boolean isVisibleClient, boolean isVisibleWeb) {
        this.issueId = issueId;
        this.title = normalize(title, false);
        this.body = normalize(body, true);

        Date dateValue;
        try {
            // A null date leaves localDate null; text that fails to parse falls back to the
            // current day instead.
            dateValue = (date == null) ? null : getDateFormat().parse(date);
        } catch (ParseException e) {
            dateValue = new Date();
        }

        if (dateValue != null) {
        	// Converting through the system default zone gives back the same calendar day the
        	// default-zone parse produced.
        	LocalDate ld = dateValue.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            this.localDate = ld;
            DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
            // The display text follows the JVM's default locale.
            this.date = ld.format(formatter);
        }

        this.databases = normalize(databases, false);
        this.isVisibleClient = isVisibleClient;
        this.isVisibleWeb = isVisibleWeb;
    }

    public static SimpleDateFormat getDateFormat() {
        // A new formatter each call, so callers never share one SimpleDateFormat's mutable state.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public boolean isVisible(String database, boolean isClient, boolean isWeb) {
        // A request flagged as both client and web needs both visibility flags set.
        if (isClient && !isVisibleClient)
            return false;
        if (isWeb && !isVisibleWeb)
            return false;
        // Null, empty or "ALL" in any case means every database. Otherwise the name must equal one
        // of the listed names, ignoring case, so "AB" does not match a list holding "ABC".
        if (databases == null || databases.isEmpty() || databases.equalsIgnoreCase("ALL"))
            return true;
        else
            return Arrays.stream(databases.split("[,\\s]+")).anyMatch(database::equalsIgnoreCase);
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<h1>" + title + "</h1>");
        if (date != null && !date.equals(""))
        	html.append("<i>Posted " + date + "</i>");
        if (!body.isEmpty()) {
            html.append("<p>");
            html.append(body);
            html.append("</p>");
        }
        return html.toString();
    }

    /**
     * Example with nl2br: "  a\n b " trims to "a\n b", becomes "a<br> b", and whitespace runs
     * collapse to single spaces; without nl2br the same input gives "a b".
     */
    private String normalize(String data, boolean nl2br) {
        // Null becomes empty, so title, body and databases are never null after construction.
        if (data == null)
            data = "";
        String s = data.trim();
        if (nl2br)
            s = s.replaceAll("\n", "<br>");
        return s.replaceAll("\\s+", " ");
    }

    @Override
    public int compareTo(NewsItem other) {
        // Newest first; items without a date last.
        if (localDate == null)
            return 1;
        if (other.localDate == null)
            return -1;
        // Negating reverses the natural order so later dates come first; equal dates give 0.
        return localDate.compareTo(other.localDate) * -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof NewsItem) {
            NewsItem otherItem = (NewsItem)o;
            // Only title, date and body reach the HTML, so issueId, databases and the visibility
            // flags play no part in equality; hashCode uses the same string and stays consistent.
            return toHTML().equals(otherItem.toHTML());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return toHTML().hashCode();
    }

    /*------------------------------------------------------
     *  getters
     *------------------------------------------------------*/
    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

}
