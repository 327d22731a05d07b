package com.prilera.nutristant.entity;

import java.util.ArrayList;

// A group of the side menu: its name and its posts
public class Group {

    private String name;
    private ArrayList<UserPost> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<UserPost> getItems() {
        return items;
    }

    public void setItems(ArrayList<UserPost> items) {
        this.items = items;
    }
}
