/*
 * Shows each news entry in a ListView as a vertical stack of title, date and body text, with the
 * body's <br> markers turned into line breaks. Each cell builds one set of Text nodes and fills
 * them again whenever the list reuses the cell for another item.
 */
package com.brasavia.launch.ui.component;

import com.brasavia.launch.utils.NewsItem;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class NewsListCell extends ListCell<NewsItem>
{
    private VBox content;
    private Text title;
    private Text date;
    private Text body;
    
    public NewsListCell() 
    {
        super();
        
        title = new Text();
        date = new Text();
        body = new Text();
        
        // The three Text nodes wrap at 480 pixels, so long lines break inside the cell instead of
        // widening it.
        int desiredWidth = 480;

        title.setWrappingWidth(desiredWidth);
        date.setWrappingWidth(desiredWidth);
        body.setWrappingWidth(desiredWidth);

        title.getStyleClass().add("news-title");
        date.getStyleClass().add("news-date");
        body.getStyleClass().add("news-body");
        
        content = new VBox(10,title,date,body);
    }

    @Override
    protected void updateItem(NewsItem newsItem, boolean empty) 
    {
        super.updateItem(newsItem, empty);

        // The list hands reused cells null or empty slots, so the graphic is removed here to keep
        // old news from showing.
        if (newsItem != null && !empty) { 
            title.setText(newsItem.getTitle());
            date.setText(newsItem.getDate());
            String bodyString = newsItem.getBody().replace("<br>", "\n");
            body.setText(bodyString);
            String accessibleText = newsItem.getTitle() + " " + newsItem.getDate() + " " + bodyString;
            setAccessibleText(accessibleText);
            setGraphic(content);
            setWrapText(true);
        } else {
            setGraphic(null);
        }
    }
    
}
