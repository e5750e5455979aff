/*
 * Two constants naming the in and out directions of a survey.
 */
package com.garribex;

public enum SurveyDirection {
    SURVEY_IN, SURVEY_OUT
}
