/*
 * Holds a version as three ints and compares them field by field, major first, then minor, then
 * milestone; equals and hashCode use the same three fields, so equal versions also hash alike.
 */
package com.lorsatia.cores9api.saxons;

/**
 * A Saxon version: major, minor and milestone numbers, ordered by number.
 */
public final class MsvVersion implements Comparable<MsvVersion> {

  private final int major;
  private final int minor;
  private final int milestone;

  public MsvVersion(int major, int minor) {
    // A two-part version gets milestone 0, so 9.8 equals 9.8.0.
    this(major, minor, 0);
  }

  public MsvVersion(int major, int minor, int milestone) {
    this.major = major;
    this.minor = minor;
    this.milestone = milestone;
  }

  @Override
  public int compareTo(MsvVersion other) {
    // A later field counts only on a tie, so 9.9.5 sorts before 10.0.0.
    if (major != other.major) {
      return Integer.compare(major, other.major);
    }
    if (minor != other.minor) {
      return Integer.compare(minor, other.minor);
    }
    return Integer.compare(milestone, other.milestone);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MsvVersion && compareTo((MsvVersion) other) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + milestone;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + milestone;
  }
}
