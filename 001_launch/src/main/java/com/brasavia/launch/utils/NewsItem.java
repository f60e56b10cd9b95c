/*
 * Holds one news entry built from raw strings and renders it as a small HTML fragment. The
 * constructor cleans the title, body and database list through normalize. It also turns the date
 * string into a LocalDate used for ordering and a localized display string. toHTML builds a
 * heading, an optional posted line and a body paragraph from those cleaned fields. isVisible
 * filters an entry by database and by client or web display.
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
 * Items sort newest-first by their date, undated last. Equality and hashing depend only on the
 * rendered HTML, so issue id, databases and visibility flags never tell two items apart.
 */
public class NewsItem implements Comparable<NewsItem>, Serializable {

    private Integer issueId;
    private String title;
    private String body;
    /**
     * Starts empty so that an entry without a date renders with no posted line in toHTML.
     */
    private String date = "";
    private String databases;
    private boolean isVisibleClient;
    private boolean isVisibleWeb;
    // The parsed date, which orders the items; null when no date was given.
    private LocalDate localDate;

    public NewsItem(Integer issueId, String title, String body, String dateString, String databases, boolean isVisibleClient, boolean isVisibleWeb) {
        this.issueId = issueId;
        this.title = normalize(title, false);
        this.body = normalize(body, true);

        Date dateValue;
        try {
            // A null string leaves the entry undated, with localDate null and date empty. A string
            // that is not in year-month-day form is treated as the current day instead.
            dateValue = dateString == null ? null : NewsItem.getDateFormat().parse(dateString);
        } catch (ParseException e) {
            dateValue = new Date();
        }
        if (dateValue != null) {
            // Converts through the system default zone, which is also the zone SimpleDateFormat
            // used when parsing, so the parsed calendar day is kept.
            LocalDate ld = dateValue.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            localDate = ld;
            DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
            // The display text follows the default locale's medium date style.
            date = ld.format(formatter);
        }

        this.databases = normalize(databases, false);

        this.isVisibleClient = isVisibleClient;
        this.isVisibleWeb = isVisibleWeb;
    }

    public static SimpleDateFormat getDateFormat() {
        // A new formatter is built on each call, so callers never share one instance.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public boolean isVisible(String database, boolean isClient, boolean isWeb) {
        // Client and web flags are checked first, so a hidden entry stays hidden even when its
        // database list is empty or ALL. Otherwise a list such as "PROD, test" splits into PROD
        // and test, and "prod" matches.
        if (isClient && !isVisibleClient)
            return false;

        if (isWeb && !isVisibleWeb)
            return false;

        if (databases == null || databases.isEmpty() || databases.equalsIgnoreCase("ALL"))
            return true;

        // An explicit list is matched name by name, ignoring case, so database must be non-null
        // here.
        return Arrays.stream(databases.split("[,\\s]+")).anyMatch(database::equalsIgnoreCase);
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<h1>" + title + "</h1>");
        if (date != null && !date.equals("")) {
            html.append("<i>Posted " + date + "</i>");
        }
        if (!body.isEmpty()) {
            html.append("<p>");
            html.append(body);
            html.append("</p>");
        }

        return html.toString();
    }

    /**
     * Null becomes empty. The text is trimmed, newlines optionally become <br> tags, and then
     * every whitespace run collapses to one space. For example, " a\n\n b " gives "a<br><br> b"
     * with nl2br and "a b" without.
     */
    private String normalize(String data, boolean nl2br) {
        if (data == null)
            data = "";

        String s = data.trim();

        // Newlines are replaced before the collapse, which would otherwise turn them into plain
        // spaces.
        if (nl2br)
            s = s.replaceAll("\n", "<br>");

        return s.replaceAll("\\s+", " ");
    }

    @Override
    public int compareTo(NewsItem other) {
        // Undated entries rank after dated ones. For two dated entries the natural order is
        // negated, so a later day sorts first.
        if (localDate == null)
            return 1;
        if (other.localDate == null)
            return -1;
        return localDate.compareTo(other.localDate) * -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof NewsItem) {
            NewsItem otherItem = (NewsItem)o;
            return this.toHTML().equals(otherItem.toHTML());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.toHTML().hashCode();
    }

    public String getTitle() {
        return this.title;
    }

    public String getBody() {
        return this.body;
    }

    public String getDate() {
        return this.date;
    }

}
