package com.valroto.cdic.models;

import android.text.TextUtils;

import com.valroto.cdic.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.orm.dsl.Ignore;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Notification extends BaseModel {

    public String title;

    public String content;

    public String attachments;

    @SerializedName("read_at_saved") public boolean readAtSaved = false;

    @Ignore public String[] files;

    public long read;

    /**
     * attachments is rewritten from files when files is set (a copy from the server). A row read
     * back from the database has no files and keeps its stored list.
     */
    @Override
    public long save() {
        if (this.files != null) this.attachments = new Gson().toJson(this.files);
        return super.save();
    }

    public Notification() {

    }

    public String getHumanTime() {
        return Utils.getDateFromTimestamp(this.created);
    }

    /**
     * An empty attachments value gives an empty list. Otherwise it must hold a JSON array of URL
     * strings.
     */
    public ArrayList<Attachment> getAttachments() {
        ArrayList<Attachment> files = new ArrayList<>();

        // if no attachments, return empty array
        if(TextUtils.isEmpty(this.attachments)) {
            return files;
        }

        Gson gson = new Gson();
        Type collectionType = new TypeToken<String[]>() {}.getType();

        String[] urls = gson.fromJson(this.attachments, collectionType);
        for(String url : urls) {
            files.add(new Attachment(url));
        }

        return files;
    }

}
