/*
 * Holds a name string plus a list of variant strings, with value-based equals and hashCode.
 * Builder collects both and passes them to the private constructor unchanged.
 */
package com.amazon.alexauicontroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EntityName {

  private String value;
  private List<String> variants;

  private EntityName() {
  }

  private EntityName(String value, List<String> variants) {
    this.value = value;
    this.variants = variants;
  }

  public String getValue() {
    return value;
  }

  public List<String> getVariants() {
    return variants;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setVariants(List<String> variants) {
    this.variants = variants;
  }

  @Override
  public String toString() {
    return "EntityName{" +
        "value='" + value + '\'' +
        ", variants=" + variants +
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
    EntityName that = (EntityName) o;
    // List equality depends on order, so the same variants in another order make two names
    // unequal.
    return Objects.equals(value, that.value) && Objects.equals(variants, that.variants);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, variants);
  }

  public static class Builder {

    private String value;
    private List<String> variants;

    public Builder withValue(String value) {
      this.value = value;
      return this;
    }

    public Builder withVariants(List<String> variants) {
      this.variants = variants;
      return this;
    }

    /**
     * Appends without checking for duplicates; the ArrayList is made only when no list was set.
     */
    public Builder addVariant(String variant) {
      if (this.variants == null) {
        this.variants = new ArrayList<>();
      }
      this.variants.add(variant);
      return this;
    }

    /**
     * The builder's list is handed over as is and stays shared with the new object.
     */
    public EntityName build() {
      return new EntityName(value, variants);
    }
  }
}
