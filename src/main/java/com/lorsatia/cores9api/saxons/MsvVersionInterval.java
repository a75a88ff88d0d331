package com.lorsatia.cores9api.saxons;

/**
 * The Saxon versions from one version, included, up to another, excluded; ordered by where they
 * start.
 */
public final class MsvVersionInterval implements Comparable<MsvVersionInterval> {

  private final MsvVersion from;
  private final MsvVersion to;

  public MsvVersionInterval(MsvVersion from, MsvVersion to) {
    this.from = from;
    this.to = to;
  }

  /**
   * @param version a Saxon version
   * @return whether the version lies in this interval
   */
  public boolean contains(MsvVersion version) {
    return from.compareTo(version) <= 0 && version.compareTo(to) < 0;
  }

  @Override
  public int compareTo(MsvVersionInterval other) {
    int byStart = from.compareTo(other.from);
    return byStart != 0 ? byStart : to.compareTo(other.to);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MsvVersionInterval && compareTo((MsvVersionInterval) other) == 0;
  }

  @Override
  public int hashCode() {
    return from.hashCode() * 31 + to.hashCode();
  }

  @Override
  public String toString() {
    return "[" + from + ", " + to + ")";
  }
}
