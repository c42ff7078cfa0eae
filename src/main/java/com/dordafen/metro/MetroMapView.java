/*
 * Renders a metro map onto a canvas from JSON held by the application: a legend of lines and icon
 * types, line strokes between station points, station rings and text labels, line-mark badges at
 * line ends, and point icons. Line data comes from the "jlines" array that loadLines copies into
 * the lines field. Legend position, column count and icons come from the "metro" object of the
 * same JSON. A scale value stored by f, g and d switches a simplified mode on below 0.3, with
 * square stroke caps and labels painted as filled boxes, and the view redraws only when that mode
 * flips. When MyApplication.selectedRoute is zero or more, the base lines and stations take a
 * dimmed colour, and the route's stations and the segments between them are painted again on top
 * in full colour.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.dordafen.metro.budapest.R;
import com.xkey.tileview.widgets.c_2.d_2;
import com.xkey.tileview.widgets.c_2.d_2.a_2;

import java.util.LinkedList;

import model.Station;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every pass in draw paints over the ones before it, so the order of passes decides what ends up
 * on top.
 */
public class MetroMapView extends View implements d_2 {
    /**
     * Line objects from "jlines", set by loadLines; every pass in draw iterates this array, so
     * loadLines must have run before the first draw.
     */
    JSONArray lines;
    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int lineIndex = 0;
    TextPaint textPaint = new TextPaint();
    /**
     * Share of the distance each colour channel moves toward white by day, or toward black at
     * night, when a route is selected; 0.8 leaves a fifth of the original distance.
     */
    float dimFactor = 0.8f;
    boolean zooming = false;
    public MyApplication app;
    /**
     * True while scale is below 0.3; it switches stroke caps to square and makes drawLabels paint
     * boxes instead of text.
     */
    private boolean simplified;
    /**
     * Last scale passed to f, g or d; it starts at 1 so the view begins unsimplified.
     */
    private float scale;

    /**
     * The cast to MyApplication throws if the view is built with any other application; the size
     * comes from the static mapWidth and mapHeight, and loadLines applies the same pair again.
     */
    public MetroMapView(Context context) {
        super(context);
        scale = 1;
        app = (MyApplication) context.getApplicationContext();
        this.setLayoutParams(new RelativeLayout.LayoutParams(MyApplication.mapWidth, MyApplication.mapHeight));
        setMeasuredDimension(MyApplication.mapWidth, MyApplication.mapHeight);
    }

    /**
     * Compares scale with 0.3 and invalidates only when simplified flips, so repeated scale
     * updates on the same side do not redraw. Example: 0.25 sets simplified and redraws, a later
     * 0.2 does nothing, and 0.3 exactly clears it and redraws.
     */
    private void updateDetailLevel() {
        if (scale < 0.3) {
            if (!simplified) {
                simplified = true;
                invalidate();
            }
        } else {
            if (simplified) {
                simplified = false;
                invalidate();
            }
        }
    }

    /**
     * Paints in a fixed order: legend, all line strokes, station rings and labels, then the route
     * overlay, line-end badges and map icons. The first try spans legend, lines and stations
     * together, so one bad JSON value there ends all three. Drawables and strings are fetched
     * again on every call.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int color;
        // Slots 0, 1 and 2 pair each icon drawable with its legend caption; the JSON icon value
        // indexes both arrays, which is why every use checks it against 3.
        Drawable[] drawable = new Drawable[3];
        String[] drawableName = new String[3];
        int x, y;
        JSONObject line;
        String title;
        drawable[0] = getResources().getDrawable(R.drawable.plane, null);
        drawable[1] = getResources().getDrawable(R.drawable.railway, null);
        drawable[2] = getResources().getDrawable(R.drawable.location, null);

        drawableName[0] = getResources().getString(R.string.icon_name_airport);
        drawableName[1] = getResources().getString(R.string.icon_name_railway_station);
        drawableName[2] = getResources().getString(R.string.icon_name_atraction);


        // Width and cap are set here for all stroke passes; the width is later overridden per line
        // from line_icon.
        linePaint.setStrokeWidth(8);
        if (simplified) {
            linePaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            linePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        linePaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        linePaint.setStyle(Paint.Style.STROKE);
        // 1.5 dp in pixels; around line badges it pads the text vertically, and twice this value
        // pads it horizontally.
        float labelPading = 1.5f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // Legend sizes in dp converted to pixels: swatch length, gap between rows, gap between
        // swatch and caption, and extra gap between columns.
        float swatchLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
        float rowGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        float textGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        float columnGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        try {
            double linesPerColumn;

            // The legend origin comes from the first entry of metro.metro and gets the same +100,
            // +50 shift that line badges and map icons get; station coordinates are drawn
            // unshifted.
            x = app.mapJson.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_x");
            y = app.mapJson.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_y");
            x += 100;
            y += 50;
            // legend_n is used as the number of legend columns and is turned into rows per column
            // further down.
            linesPerColumn = app.mapJson.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getDouble("legend_n");
            double linesCount = 0;
            // Only lines whose line_link is zero or below get a legend row; the drawing loop uses
            // the same test, so the count matches the rows drawn.
            for (int j = 0; j < lines.length(); j++) {
                line = lines.getJSONObject(j);
                if (line.getInt("line_link") <= 0) {
                    linesCount++;
                }
            }

            /* load and calculate icons*/
            if (app.mapJson.getJSONObject("metro").has("icons")) {
                int posX;
                int posY;
                int icon;
                // Each icon type counts once however many map icons use it, matching the single
                // legend row per type drawn later; icons with non-positive x or y, or an icon
                // value of 3 or more, are left out.
                boolean[] drawed = new boolean[3];
                JSONArray jicons = app.mapJson.getJSONObject("metro").getJSONArray("icons");
                for (int j = 0; j < jicons.length(); j++) {
                    JSONObject jIcon = jicons.getJSONObject(j);
                    posX = jIcon.getInt("x");
                    posY = jIcon.getInt("y");
                    icon = jIcon.getInt("icon");
                    if (posX > 0 && posY > 0 && icon < 3) {
                        if (!drawed[icon]) {
                            drawed[icon] = true;
                            linesCount++;
                        }
                    }
                }
            }
            // Rows per column = ceil(entries / columns). Example: 5 lines plus 2 icon types with
            // legend_n 2 gives ceil(3.5) = 4, so the columns hold 4 and 3 entries. With legend_n 0
            // the double division gives infinity, and every entry stays in one column.
            linesPerColumn = Math.ceil(linesCount / linesPerColumn);


            linePaint.setStyle(Paint.Style.FILL);
            // cI counts rows in the current column, posX and posY give the next swatch position,
            // and maxWidth holds the widest caption in the column to size the step to the next
            // column.
            int cI = 0;
            int posY = y;
            int posX = x;
            float maxHeight = 0;
            float maxWidth = 0;
            for (int j = 0; j < lines.length(); j++) {
                line = lines.getJSONObject(j);
                if (line.getInt("line_link") <= 0) {


                    // line_color holds hex digits without '#', so one is prefixed;
                    // Color.parseColor throws IllegalArgumentException on a malformed value, and
                    // that ends the whole first try.
                    color = Color.parseColor("#" + line.getString("line_color"));
                    linePaint.setColor(color);
                    linePaint.setStyle(Paint.Style.STROKE);
                    // Legend swatch: a stroke swatchLength long, with a ring (radius 13 filled,
                    // radius 5 in the background colour) at its middle, like a station.
                    canvas.drawLine(posX, posY, posX + swatchLength, posY, linePaint);

                    linePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(posX + swatchLength / 2, posY, 13, linePaint);
                    linePaint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
                    canvas.drawCircle(posX + swatchLength / 2, posY, 5, linePaint);

                    textPaint.setTextSize(24);
                    textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
                    Rect bounds = new Rect();
                    title = app.getLocalized(line, "line_name");
                    textPaint.getTextBounds(title, 0, title.length(), bounds);
                    // Row height is fixed by the first caption measured, so every later row, icon
                    // rows included, steps by that height plus rowGap whatever its own text.
                    if (maxHeight == 0) {
                        maxHeight = bounds.height();
                    }
                    // The baseline sits half the text height below the swatch, which roughly
                    // centres the caption on the stroke; bounds.height() / 2 is integer division.
                    canvas.drawText(title, posX + swatchLength + textGap, posY + bounds.height() / 2, textPaint);
                    posY += (int) (maxHeight + rowGap);
                    if (maxWidth < bounds.width()) {
                        maxWidth = bounds.width();
                    }
                    cI++;
                    // After linesPerColumn entries the next column starts back at y, shifted right
                    // by the widest caption plus swatch, text gap and column gap. Example: at 1 dp
                    // per pixel and maxWidth 120, the step is 120 + 22 + 5 + 24 = 171.
                    if (cI >= linesPerColumn) {
                        cI = 0;
                        posX += (int) (maxWidth + swatchLength + textGap + columnGap);
                        maxWidth = 0;
                        posY = y;
                    }
                }
            }

            /* load and draw icons*/
            if (app.mapJson.getJSONObject("metro").has("icons")) {
                int iconX;
                int iconY;
                int icon;
                boolean[] drawed = new boolean[3];
                JSONArray jicons = app.mapJson.getJSONObject("metro").getJSONArray("icons");
                for (int j = 0; j < jicons.length(); j++) {
                    JSONObject jIcon = jicons.getJSONObject(j);
                    iconX = jIcon.getInt("x");
                    iconY = jIcon.getInt("y");
                    icon = jIcon.getInt("icon");
                    if (iconX > 0 && iconY > 0 && icon < 3) {
                        if (!drawed[icon]) {
                            drawed[icon] = true;
                            // legend entries continue in the same columns after the lines
                            drawable[icon].setBounds(posX + (int) swatchLength / 2 - 16, posY - 16, posX + (int) swatchLength / 2 + 16, posY + 16);
                            drawable[icon].draw(canvas);
                            textPaint.setTextSize(24);
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
                            Rect bounds = new Rect();
                            title = drawableName[icon];
                            textPaint.getTextBounds(title, 0, title.length(), bounds);
                            if (maxHeight == 0) {
                                maxHeight = bounds.height();
                            }
                            canvas.drawText(title, posX + swatchLength + textGap, posY + bounds.height() / 2, textPaint);
                            posY += (int) (maxHeight + rowGap);
                            if (maxWidth < bounds.width()) {
                                maxWidth = bounds.width();
                            }
                            // cI, posX and posY carry on from the line loop, so icon rows fill the
                            // slots left in the last line column before wrapping.
                            cI++;
                            if (cI >= linesPerColumn) {
                                cI = 0;
                                posX += (int) (maxWidth + swatchLength + textGap + columnGap);
                                maxWidth = 0;
                                posY = y;
                            }
                        }
                    }
                }
            }

            // Base pass: every line is stroked, including those without a legend row.
            linePaint.setStyle(Paint.Style.STROKE);
            for (int j = 0; j < lines.length(); j++) {
                line = lines.getJSONObject(j);


                // Dimmed colour: each channel in 0..1 is blended toward white by day (c + (1 - c)
                // * 0.8) or scaled toward black at night (c * 0.2). Example: #FF0000 by day
                // becomes about (255, 204, 204).
                color = Color.parseColor("#" + line.getString("line_color"));
                float[] colorFloat = new float[3];
                colorFloat[0] = Color.red(color) / (float) 255;
                colorFloat[1] = Color.green(color) / (float) 255;
                colorFloat[2] = Color.blue(color) / (float) 255;
                if (isNightMode()) {
                    colorFloat[0] = colorFloat[0] - colorFloat[0] * dimFactor;
                    colorFloat[1] = colorFloat[1] - colorFloat[1] * dimFactor;
                    colorFloat[2] = colorFloat[2] - colorFloat[2] * dimFactor;
                } else {
                    colorFloat[0] = (colorFloat[0] + (1 - colorFloat[0]) * dimFactor);
                    colorFloat[1] = (colorFloat[1] + (1 - colorFloat[1]) * dimFactor);
                    colorFloat[2] = (colorFloat[2] + (1 - colorFloat[2]) * dimFactor);
                }
                int dimColor = Color.rgb((int) (colorFloat[0] * 255), (int) (colorFloat[1] * 255), (int) (colorFloat[2] * 255));

                // line_icon 2 draws at width 4 instead of 8.
                if (line.getInt("line_icon") == 2) {
                    linePaint.setStrokeWidth(4);

                } else {
                    linePaint.setStrokeWidth(8);
                }
                // With a route selected every base line takes its dimmed colour; the route overlay
                // later repaints the route's own segments in full colour.
                if (MyApplication.selectedRoute >= 0) {
                    linePaint.setColor(dimColor);
                } else {
                    linePaint.setColor(color);
                }

                // A previous point of (0, 0) means none yet, so a line's first station only sets
                // the start; a station placed at the origin is treated the same way.
                int prevX = 0;
                int prevY = 0;
                for (int e = 0; e < line.getJSONArray("stations").length(); e++) {
                    JSONObject station = line.getJSONArray("stations").getJSONObject(e);
                    // x_z, y_z is an intermediate point, counted as unset when both values are
                    // zero or below; x_p, y_p is the station's own point.
                    int xZ = station.getInt("x_z");
                    int yZ = station.getInt("y_z");
                    int xP = station.getInt("x_p");
                    int yP = station.getInt("y_p");
                    if (prevX != 0 || prevY != 0) {
                        // With c non-zero and an intermediate point set, the segment is a
                        // quadratic curve with that point as control; rMoveTo on a new path is
                        // relative to its origin, so it moves to the previous point.
                        if (station.getInt("c") != 0 && (xZ > 0 || yZ > 0)) {
                            Path path = new Path();
                            path.rMoveTo(prevX, prevY);
                            path.quadTo(xZ, yZ, xP, yP);
                            canvas.drawPath(path, linePaint);
                        } else {
                            // Otherwise the segment is straight, bending at the intermediate point
                            // when one is set; prev moves to that point so the next piece starts
                            // there.
                            if (xZ > 0 || yZ > 0) {
                                canvas.drawLine(prevX, prevY, xZ, yZ, linePaint);
                                prevX = xZ;
                                prevY = yZ;
                            }
                            // A station with no own point skips the update below, so the chain
                            // carries on from the intermediate point, or the older previous point,
                            // to the next station.
                            if (xP <= 0 && yP <= 0) {
                                continue;
                            }
                            canvas.drawLine(prevX, prevY, xP, yP, linePaint);
                        }
                    }
                    prevX = xP;
                    prevY = yP;
                }

            }

            // Station pass runs after all strokes, so the rings of every line sit above every
            // line.
            linePaint.setStyle(Paint.Style.FILL);
            for (int l = 0; l < lines.length(); l++) {
                line = lines.getJSONObject(l);
                color = Color.parseColor("#" + line.getString("line_color"));
                float[] colorFloat = new float[3];
                colorFloat[0] = Color.red(color) / (float) 255;
                colorFloat[1] = Color.green(color) / (float) 255;
                colorFloat[2] = Color.blue(color) / (float) 255;
                if (isNightMode()) {
                    colorFloat[0] = colorFloat[0] - colorFloat[0] * dimFactor;
                    colorFloat[1] = colorFloat[1] - colorFloat[1] * dimFactor;
                    colorFloat[2] = colorFloat[2] - colorFloat[2] * dimFactor;
                } else {
                    colorFloat[0] = (colorFloat[0] + (1 - colorFloat[0]) * dimFactor);
                    colorFloat[1] = (colorFloat[1] + (1 - colorFloat[1]) * dimFactor);
                    colorFloat[2] = (colorFloat[2] + (1 - colorFloat[2]) * dimFactor);
                }
                // Same dimmed-colour blend as in the stroke pass, repeated per line.
                int dimColor = Color.rgb((int) (colorFloat[0] * 255), (int) (colorFloat[1] * 255), (int) (colorFloat[2] * 255));
                for (int e = 0; e < line.getJSONArray("stations").length(); e++) {
                    JSONObject station = line.getJSONArray("stations").getJSONObject(e);
                    int x_p = station.getInt("x_p");
                    int y_p = station.getInt("y_p");
                    String station_name = station.getString("station_name");
                    // Only stations with a positive point and a non-empty name get a ring and
                    // labels.
                    if (x_p > 0 && y_p > 0 && station_name.length() > 0) {
                        // d equal to 1 replaces the line colour with a fixed grey (#888888), even
                        // when a route is selected.
                        if (station.getInt("d") == 1) {
                            linePaint.setColor(Color.parseColor("#888888"));
                        } else {
                            if (MyApplication.selectedRoute >= 0) {
                                linePaint.setColor(dimColor);
                            } else {
                                linePaint.setColor(color);
                            }
                        }
                        // Outer disc of radius 13 in the line colour, then a radius-5 disc in the
                        // scheme background, leaving a hollow ring.
                        canvas.drawCircle(x_p, y_p, 13, linePaint);
                        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
                        canvas.drawCircle(x_p, y_p, 5, linePaint);

                        textPaint.setTextSize(12.8f);
                        boolean dimmed = false;
                        // With a route selected, labels of stations outside that route's
                        // coveredStations use the dimmed text colours.
                        if (MyApplication.selectedRoute >= 0) {
                            if (!MyApplication.routes.get(MyApplication.selectedRoute).coveredStations.contains(station.getString("station_id"))) {
                                dimmed = true;
                            }
                        }

                        // Default labels draw both the t and t2 sets; alternate labels use tn,
                        // fall back to t when tn is absent, and never draw t2.
                        if (!app.useAlternateLabels()) {
                            if (station.has("t")) {
                                drawLabels(station.getJSONArray("t"), canvas, dimmed);
                            }
                            if (station.has("t2")) {
                                drawLabels(station.getJSONArray("t2"), canvas, dimmed);
                            }
                        } else {
                            if (station.has("tn")) {
                                drawLabels(station.getJSONArray("tn"), canvas, dimmed);
                            } else if (station.has("t")) {
                                drawLabels(station.getJSONArray("t"), canvas, dimmed);
                            }
                        }

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Route overlay: the same segment logic as the base pass, in full colour and only between
        // consecutive stations that are both in the route's stations. A station outside the route
        // resets the previous point, so with A, B, D in the route and C not, only A to B is drawn.
        linePaint.setStyle(Paint.Style.STROKE);
        if (MyApplication.selectedRoute >= 0) {
            try {
                for (int l = 0; l < lines.length(); l++) {
                    line = lines.getJSONObject(l);
                    color = Color.parseColor("#" + line.getString("line_color"));
                    linePaint.setColor(color);
                    if (line.getInt("line_icon") == 2) {
                        linePaint.setStrokeWidth(4);
                    } else {
                        linePaint.setStrokeWidth(8);
                    }

                    int prevX = 0;
                    int prevY = 0;
                    for (int e = 0; e < line.getJSONArray("stations").length(); e++) {
                        JSONObject station = line.getJSONArray("stations").getJSONObject(e);
                        if (!MyApplication.routes.get(MyApplication.selectedRoute).stations.contains(station.getString("station_id"))) {
                            prevX = 0;
                            prevY = 0;
                            continue;
                        }
                        int xZ = station.getInt("x_z");
                        int yZ = station.getInt("y_z");
                        int xP = station.getInt("x_p");
                        int yP = station.getInt("y_p");
                        if (prevX != 0 || prevY != 0) {
                            if (station.getInt("c") != 0 && (xZ > 0 || yZ > 0)) {
                                Path path = new Path();
                                path.rMoveTo(prevX, prevY);
                                path.quadTo(xZ, yZ, xP, yP);
                                canvas.drawPath(path, linePaint);
                            } else {
                                if (xZ > 0 || yZ > 0) {
                                    canvas.drawLine(prevX, prevY, xZ, yZ, linePaint);
                                    prevX = xZ;
                                    prevY = yZ;
                                }
                                if (xP <= 0 && yP <= 0) {
                                    continue;
                                }
                                canvas.drawLine(prevX, prevY, xP, yP, linePaint);
                            }
                        }
                        prevX = xP;
                        prevY = yP;
                    }
                }

                // Route stations get rings in full line colour; unlike the base pass, a nameless
                // station is also ringed when loop is 1, and d is not read.
                linePaint.setStyle(Paint.Style.FILL);
                for (int l = 0; l < lines.length(); l++) {
                    line = lines.getJSONObject(l);
                    color = Color.parseColor("#" + line.getString("line_color"));
                    for (int e = 0; e < line.getJSONArray("stations").length(); e++) {
                        JSONObject station = line.getJSONArray("stations").getJSONObject(e);
                        if (MyApplication.routes.get(MyApplication.selectedRoute).stations.contains(station.getString("station_id"))) {
                            int xP = station.getInt("x_p");
                            int yP = station.getInt("y_p");
                            String stationName = station.getString("station_name");
                            if (xP > 0 && yP > 0) {
                                if (stationName.length() > 0 || station.getInt("loop") == 1) {
                                    linePaint.setColor(color);
                                    canvas.drawCircle(xP, yP, 13, linePaint);
                                    linePaint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
                                    canvas.drawCircle(xP, yP, 5, linePaint);
                                }
                            }
                        }
                    }

                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        String num;
        Rect bounds;
        RectF rect;
        for (int l = 0; l < lines.length(); l++) {
            try {
                line = lines.getJSONObject(l);
                color = Color.parseColor("#" + line.getString("line_color"));

                // Badge text is white on a rounded box filled with the line colour, at a fixed
                // size of 12.8 whatever the scale.
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(12.8f);
                num = line.getString("line_mark");
                bounds = new Rect();
                // Text bounds are relative to the baseline, so offsetting them to the drawing
                // point gives the box around the drawn text; the negative inset then widens it by
                // twice the padding each side horizontally and by the padding vertically.
                textPaint.getTextBounds(num, 0, num.length(), bounds);
                int line_start_x = line.getInt("line_start_x");
                int line_start_y = line.getInt("line_start_y");
                // A badge is drawn at an end only when both of its coordinates are positive and
                // line_mark is non-empty, after the same +100, +50 shift as the legend and icons.
                if (line_start_x > 0 && line_start_y > 0 && num.length() > 0) {
                    rect = new RectF(bounds);
                    line_start_x += 100;
                    line_start_y += 50;
                    rect.offset(line_start_x, line_start_y + bounds.height() / 2);
                    rect.inset(-labelPading * 2, -labelPading);
                    linePaint.setStyle(Paint.Style.FILL);
                    linePaint.setColor(color);
                    canvas.drawRoundRect(rect, 10, 10, linePaint);
                    canvas.drawText(num, line_start_x, line_start_y + bounds.height() / 2, textPaint);
                }
                int line_end_x = line.getInt("line_end_x");
                int line_end_y = line.getInt("line_end_y");

                if (line_end_x > 0 && line_end_y > 0 && num.length() > 0) {
                    rect = new RectF(bounds);

                    line_end_x += 100;
                    line_end_y += 50;
                    rect.offset(line_end_x, line_end_y + bounds.height() / 2);
                    rect.inset(-labelPading * 2, -labelPading);

                    linePaint.setStyle(Paint.Style.FILL);
                    linePaint.setColor(color);
                    canvas.drawRoundRect(rect, 10, 10, linePaint);
                    canvas.drawText(num, line_end_x, line_end_y + bounds.height() / 2, textPaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure on any line ends the badge loop, so later lines get no badges.
                break;
            }
        }
        // Map icons are 32 by 32 and centred on their shifted position; drawn last, they sit above
        // badges, rings and labels.
        int rWidth = 32;
        int rHeight = 32;

        try {
            if (app.mapJson.getJSONObject("metro").has("icons")) {
                int posX;
                int posY;
                int icon;

                JSONArray jicons = app.mapJson.getJSONObject("metro").getJSONArray("icons");
                for (int j = 0; j < jicons.length(); j++) {
                    JSONObject jIcon = jicons.getJSONObject(j);
                    posX = jIcon.getInt("x");
                    posY = jIcon.getInt("y");
                    icon = jIcon.getInt("icon");
                    if (posX > 0 && posY > 0 && icon < 3) {
                        posX += 100;
                        posY += 50;
                        drawable[icon].setBounds(posX - rWidth / 2, posY - rHeight / 2, posX + rWidth / 2, posY + rHeight / 2);
                        drawable[icon].draw(canvas);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void e(int x, int y, a_2 detail) {
    }

    /**
     * Stores the new scale, sets zooming and re-checks the detail level, which redraws only when
     * the mode changes.
     */
    @Override
    public void f(float scale, a_2 detail) {
        this.scale = scale;
        zooming = true;
        updateDetailLevel();
    }

    /**
     * Stores the scale and re-checks the detail level without touching zooming.
     */
    @Override
    public void g(float scale, a_2 detail) {
        this.scale = scale;
        updateDetailLevel();
    }

    @Override
    public void b(int i, int i1, a_2 detail) {

    }

    @Override
    public void c(int i, int i1, a_2 detail) {

    }

    /**
     * Stores the scale, clears zooming and re-checks the detail level.
     */
    @Override
    public void d(float scale, a_2 detail) {
        this.scale = scale;
        zooming = false;
        updateDetailLevel();
    }

    /**
     * Paints one station's label objects: colour picks from dimmed, the sub flag and simplified
     * mode, size from fs, position from x and y. A non-zero a translates to tx, ty and rotates by
     * that many degrees inside save and restore, so the transform does not carry over to later
     * labels. A JSONException skips only that label.
     */
    void drawLabels(JSONArray labels, Canvas canvas, boolean dimmed) {
        for (int i = 0; i < labels.length(); i++) {
            try {
                JSONObject jTitle = labels.getJSONObject(i);
                if (dimmed) {
                    if (jTitle.getBoolean("sub")) {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextSimplifyDimm));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextDimm));
                        }
                    } else {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextSimplifyDimm));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextDimm));
                        }
                    }
                } else {
                    if (jTitle.getBoolean("sub")) {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextSimplify));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryText));
                        }
                    } else {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextSimplify));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
                        }
                    }
                }
                // Size is set per label after the colour, so it replaces any size the caller set.
                textPaint.setTextSize((float) jTitle.getDouble("fs"));
                int tr = jTitle.getInt("a");
                if (tr != 0) {
                    canvas.save();
                    canvas.translate(jTitle.getInt("tx"), jTitle.getInt("ty"));
                    canvas.rotate(tr);
                    // In simplified mode a w by h box filled in the label colour stands in for the
                    // text at the same x, y.
                    if (simplified) {
                        canvas.drawRect(new Rect(jTitle.getInt("x"), jTitle.getInt("y"),
                                        jTitle.getInt("x") + jTitle.getInt("w"), jTitle.getInt("y") + jTitle.getInt("h")),
                                textPaint);
                    } else {
                        canvas.drawText(jTitle.getString("t"), jTitle.getInt("x"), jTitle.getInt("y"), textPaint);
                    }

                    canvas.restore();
                } else {
                    if (simplified) {
                        canvas.drawRect(new Rect(jTitle.getInt("x"), jTitle.getInt("y"),
                                        jTitle.getInt("x") + jTitle.getInt("w"), jTitle.getInt("y") + jTitle.getInt("h")),
                                textPaint);
                    } else {
                        canvas.drawText(jTitle.getString("t"), jTitle.getInt("x"), jTitle.getInt("y"), textPaint);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public LinkedList<Station> stationList;

    /**
     * Replaces lines with the "jlines" array; if that key is missing the exception is printed and
     * lines keeps its earlier value. The layout size is then applied again from the static map
     * dimensions and a redraw is requested.
     */
    public void loadLines() {
        try {
            lines = app.mapJson.getJSONArray("jlines");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.setLayoutParams(new RelativeLayout.LayoutParams(MyApplication.mapWidth, MyApplication.mapHeight));
        setMeasuredDimension(MyApplication.mapWidth, MyApplication.mapHeight);
        invalidate();
    }


    /**
     * Reads the night bit of the current configuration on each call, so the dimming direction
     * follows the theme in force at each draw.
     */
    boolean isNightMode() {
        return (this.getContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
