/*
 * Mutable record of one shot: its type, a length, paired in and out heading, pitch and depth
 * values, and a marker index. Each setter stores its argument as given, and each getter returns
 * the stored field.
 */
package com.garribex;

public class Shot {
    private TypeShot typeShot;
    private double length;
    private int headingIn;
    private int headingOut;
    private int pitchIn;
    private int pitchOut;
    /**
     * Being a byte, this holds only -128 to 127, so callers passing an int must cast.
     */
    private byte markerIndex;
    private double depthIn;
    private double depthOut;

    public TypeShot getTypeShot() {
        return typeShot;
    }
    public void setTypeShot(TypeShot typeShot) {
        this.typeShot = typeShot;
    }
    public double getLength() {
        return length;
    }
    public void setLength(double length) {
        this.length = length;
    }
    public byte getMarkerIndex() {
        return markerIndex;
    }
    public void setMarkerIndex(byte markerIndex) {
        this.markerIndex = markerIndex;
    }
    public int getPitchOut() {
        return pitchOut;
    }
    public void setPitchOut(int pitchOut) {
        this.pitchOut = pitchOut;
    }
    public int getPitchIn() {
        return pitchIn;
    }
    public void setPitchIn(int pitchIn) {
        this.pitchIn = pitchIn;
    }
    public int getHeadingOut() {
        return headingOut;
    }
    public void setHeadingOut(int headingOut) {
        this.headingOut = headingOut;
    }
    public int getHeadingIn() {
        return headingIn;
    }
    public void setHeadingIn(int headingIn) {
        this.headingIn = headingIn;
    }
    public double getDepthIn() {
        return depthIn;
    }
    public void setDepthIn(double depthIn) {
        this.depthIn = depthIn;
    }
    public double getDepthOut() {
        return depthOut;
    }
    public void setDepthOut(double depthOut) {
        this.depthOut = depthOut;
    }
    /**
     * fromDepth is stored as depthIn and toDepth as depthOut; pitchIn, pitchOut and markerIndex
     * keep their default of 0.
     */
    public Shot(TypeShot type, double length, int headingIn, int headingOut, 
        double fromDepth, double toDepth){
        this.typeShot = type;
        this.length = length;
        this.headingIn = headingIn;
        this.headingOut = headingOut;
        this.depthIn = fromDepth;
        this.depthOut = toDepth;
    }
    /**
     * Leaves typeShot null and every numeric field 0 until the setters fill them.
     */
    public Shot(){}
}
