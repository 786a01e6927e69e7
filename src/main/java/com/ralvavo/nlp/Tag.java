package com.ralvavo.nlp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A user's tag: a name, the keywords that find it in a phrase and an optional place (a circle of
 * radius metres around latitude and longitude).
 */
public class Tag {
  private static final double EARTH_RADIUS = 6371000;

  private long id;
  private String statId;
  private String name;
  private double latitude;
  private double longitude;
  private int radius;
  private String keywordsStr;

  public Tag() {
  }

  public Tag(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getStatId() {
    return statId;
  }

  public void setStatId(String statId) {
    this.statId = statId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public int getRadius() {
    return radius;
  }

  public void setRadius(int radius) {
    this.radius = radius;
  }

  public String getKeywordsStr() {
    return keywordsStr;
  }

  public void setKeywordsStr(String keywordsStr) {
    this.keywordsStr = keywordsStr;
  }

  /* Keywords in lower case, split at commas and spaces; a trailing '*' matches by prefix */
  public List<String> getKeywordsList() {
    List<String> keywords = new ArrayList<String>();
    if (keywordsStr != null) {
      for (String keyword : keywordsStr.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
        if (keyword.length() > 0) {
          keywords.add(keyword);
        }
      }
    }
    return keywords;
  }

  public boolean isLocationDependent() {
    return radius > 0;
  }

  /* True if the point lies within radius metres of the tag's place (great-circle distance) */
  public boolean isPointInside(double lat, double lng) {
    if (!isLocationDependent()) {
      return false;
    }
    double dLat = Math.toRadians(lat - latitude);
    double dLng = Math.toRadians(lng - longitude);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    double distance = 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return distance <= radius;
  }
}
