/*
 * Holds one section as a mutable bean: the setters fill in its name, direction and survey date,
 * and shots are added or read through the list that getShots returns, which is created once with
 * the object and never replaced, so every caller sees the same list.
 */
package com.garribex;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * One survey section read from the device: its three-character name, direction, date and shots.
 */
public class Section {
    private String name;
    private SurveyDirection direction;
    private LocalDateTime dateSurvey;
    private final List<Shot> shots = new ArrayList<>();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public SurveyDirection getDirection() {
        return direction;
    }
    public void setDirection(SurveyDirection direction) {
        this.direction = direction;
    }
    public LocalDateTime getDateSurvey() {
        return dateSurvey;
    }
    public void setDateSurvey(LocalDateTime dateSurvey) {
        this.dateSurvey = dateSurvey;
    }
    public List<Shot> getShots() {
        return shots;
    }
}
