/*
 * Tag editor that reads only the sticky Event subclass getIntent posts for tags.
 */
package ru.dalretra.android.activities;

public class EditTagActivity extends EditActivity {
    @Override
    protected Class<? extends EditActivity.Event> getEventClass() {
        return Event.class;
    }

    protected static class Event extends EditActivity.Event {

    }
}
