/*
 * Holds the descriptive fields that a playlist, its builder and a saved playlist file share. It
 * moves them all at once by reflection over the public fields, so a new public field is copied,
 * saved and read with no other change.
 */
package com.mivorio.dev27966.app200513;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * The descriptive fields that a playlist and its builder share. The managers copy them from a
 * playlist onto the builder that expands it, the builder hands them to the playlist it builds, and
 * a playlist file saves them. Every public field here is handled alike, by name.
 */
abstract class PlaylistInfo
{
    /**
     * The class name of the screen that owns the playlist.
     */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String link;
    public String image;
    public String fileName;
    public String fileUri;
    public String titlesUri;
    public int maxLevel;
    public int maxFiles;
    public int maxLength;
    public int initialTrack;
    public String uuid;
    public String options;

    void copyInfoTo(PlaylistInfo other)
    {
        try
        {
            // getFields returns only public fields, so every field declared here is included. Each
            // value is copied as it is, nulls too, so the target ends up matching this object
            // field for field.
            for (Field field : PlaylistInfo.class.getFields())
            {
                field.set(other, field.get(this));
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the fields into json under their names; a null field is left out.
     */
    void putInfo(JSONObject json) throws JSONException
    {
        try
        {
            for (Field field : PlaylistInfo.class.getFields())
            {
                json.put(field.getName(), field.get(this));
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void readInfo(JSONObject json) throws JSONException
    {
        try
        {
            for (Field field : PlaylistInfo.class.getFields())
            {
                // Only keys present in json overwrite a field. A field whose key is missing keeps
                // its current value, so values set before the read survive.
                if (json.has(field.getName()))
                {
                    field.set(this, json.get(field.getName()));
                }
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
