/*
 * Gson-mapped door number with the street name id and language it belongs to, plus its
 * translations as a nested list of the same type.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class TgDoor
{
    @SerializedName("short_nameid")
    private long streetNameId;
    private String door;
    @SerializedName("lang")
    private String language;

    /**
     * Each translation is itself a TgDoor, read from tran_door_gather; the list is null when the
     * JSON gives null or leaves the key out.
     */
    @SerializedName("tran_door_gather")
    private List<TgDoor> translativeDoorList;


    public long getStreetNameId()
    {
        return streetNameId;
    }

    public void setStreetNameId(long streetNameId)
    {
        this.streetNameId = streetNameId;
    }

    public String getDoor()
    {
        return door;
    }

    public void setDoor(String door)
    {
        this.door = door;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public List<TgDoor> getTranslativeDoorList()
    {
        return translativeDoorList;
    }

    public void setTranslativeDoorList(List<TgDoor> translativeDoorList)
    {
        this.translativeDoorList = translativeDoorList;
    }


    /**
     * Parses a sample JSON array into a list of doors and prints the first one. The TypeToken
     * keeps the List<TgDoor> element type that erasure would otherwise drop, so Gson builds TgDoor
     * objects rather than maps.
     */
    public static void main(String[] args)
    {
        Gson gson = new GsonBuilder().create();
        String st = "[{\"streetnameid\" : \"2801832342377001346\", \"door\" : \"255\", \"lang\" : \"SPA\", \"tran_door_gather\" : null}]";
        Type t = new TypeToken<List<TgDoor>>(){}.getType();
        List<TgDoor> tgDoors = gson.fromJson(st, t);
        System.out.println(tgDoors.get(0));
    }
}
