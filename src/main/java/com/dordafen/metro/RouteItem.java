package com.dordafen.metro;

public class RouteItem {
    public String stationName;
    public String stationNameEn;
    public String lineName;
    public String lineColor;
}
