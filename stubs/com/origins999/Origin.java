// Stand-in for the Origins999 plug-in's Origin: an origin a player can choose.
package com.origins999;

public class Origin {
    private final String name;

    public Origin(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
