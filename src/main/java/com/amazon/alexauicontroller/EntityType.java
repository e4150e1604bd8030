/*
 * Lists the entity kinds with the string each is written as; toString and getValue both return
 * that string.
 */
package com.amazon.alexauicontroller;

public enum EntityType {
  AMAZON_VIDEO_OBJECT("AMAZON.VideoObject"),
  AMAZON_ITEM_LIST("AMAZON.ItemList"),
  AMAZON_SOFTWARE_APPLICATION("AMAZON.SoftwareApplication"),
  AMAZON_THING("AMAZON.Thing");

  private final String name;

  EntityType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return this.name;
  }

  public String getValue() {
    return name;
  }

  /**
   * Linear scan; fromValue(x.getValue()) returns x for every constant, and an unmatched or null
   * value returns null.
   */
  public static EntityType fromValue(String value) {
    for (EntityType entityType : EntityType.values()) {
      if (entityType.getValue().equals(value)) {
        return entityType;
      }
    }
    return null;
  }

}
