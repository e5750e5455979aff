package com.garribex;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of the last read or DMP load.
 */
public class SectionList {
    private final List<Section> sections = new ArrayList<>();

    public List<Section> getSections() {
        return sections;
    }
    public void clear() {
        sections.clear();
    }
}
