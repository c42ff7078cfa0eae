/*
 * Pairs a station_id with its display name; toString returns the name so an ArrayAdapter shows it
 * directly.
 */
package model;

/**
 * A station of the map as a picker lists it: its station_id and the name it shows.
 */
public class Station {
    public final String id;
    public final String name;

    public Station(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
