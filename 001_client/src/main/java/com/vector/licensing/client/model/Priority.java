/*
 * Three priority levels; enum ordering runs LOW, MEDIUM, HIGH.
 */
package com.vector.licensing.client.model;

public enum Priority {
  LOW,
  MEDIUM,
  HIGH;
}
