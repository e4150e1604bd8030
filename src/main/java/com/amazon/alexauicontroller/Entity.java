/*
 * Describes what an element represents: an EntityType, an EntityName and a string-keyed map of
 * external ids. Builder hands its current values to the private constructor. The map is shared
 * rather than copied, so later builder or caller changes reach the built Entity.
 */
package com.amazon.alexauicontroller;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Entity {

  private EntityType type;
  private EntityName name;
  private Map<String, String> externalIds;

  private Entity() {
  }

  private Entity(
      EntityType type,
      EntityName name,
      Map<String, String> externalIds)
  {
    this.type = type;
    this.name = name;
    this.externalIds = externalIds;
  }

  public EntityType getType() {
    return type;
  }

  public EntityName getName() {
    return name;
  }

  public Map<String, String> getExternalIds() {
    return externalIds;
  }

  public void setType(EntityType type) {
    this.type = type;
  }

  public void setName(EntityName name) {
    this.name = name;
  }

  public void setExternalIds(
      Map<String, String> externalIds) {
    this.externalIds = externalIds;
  }

  @Override
  public String toString() {
    return "Entity{" +
        "type=" + type +
        ", name=" + name +
        ", externalIds=" + externalIds +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Entity entity = (Entity) o;
    // type is an enum, so == is an identity check and handles null on either side.
    return type == entity.type && Objects.equals(name, entity.name) && Objects
        .equals(
            externalIds, entity.externalIds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, name, externalIds);
  }

  public static class Builder {

    private EntityType type;
    private EntityName name;
    private Map<String, String> externalIds;

    public Builder withType(EntityType type) {
      this.type = type;
      return this;
    }

    public Builder withName(EntityName name) {
      this.name = name;
      return this;
    }

    public Builder withExternalIds(
        Map<String, String> externalIds) {
      this.externalIds = externalIds;
      return this;
    }

    /**
     * The map is a HashMap made on first use, so a repeated key keeps only the last id and
     * iteration order is unspecified; after withExternalIds the pair goes into the caller's map.
     */
    public Builder addExternalId(String key, String id) {
      if (this.externalIds == null) {
        this.externalIds = new HashMap<>();
      }
      this.externalIds.put(key, id);
      return this;
    }

    public Entity build() {
      return new Entity(type, name, externalIds);
    }
  }
}
