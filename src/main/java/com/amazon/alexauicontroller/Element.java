/*
 * Holds one UI element as a mutable value: an id, an Entity, an ordinal and a list of UIAction
 * values, with field-wise equals and hashCode. Instances usually come from Builder, whose fluent
 * setters sit in the generic BaseElementBuilder so ElementWithChildren can reuse them. build hands
 * the builder's current values to the constructor without validation, so any field may be null.
 */
package com.amazon.alexauicontroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Element {

  private String elementId;
  private Entity entity;
  private Integer ordinal;
  /**
   * Kept by reference from the constructor or setter, so later changes to the caller's list show
   * up here and in equals and hashCode.
   */
  private List<UIAction> uiSupportedActions;

  /**
   * Leaves every field null; ElementWithChildren's own no-argument constructor chains to it.
   */
  protected Element() {
  }

  protected Element(
      String elementId,
      Entity entity,
      Integer ordinal,
      List<UIAction> uiSupportedActions) {
    this.elementId = elementId;
    this.entity = entity;
    this.ordinal = ordinal;
    this.uiSupportedActions = uiSupportedActions;
  }

  public String getElementId() {
    return elementId;
  }

  public Entity getEntity() {
    return entity;
  }

  public Integer getOrdinal() {
    return ordinal;
  }

  public List<UIAction> getUiSupportedActions() {
    return uiSupportedActions;
  }

  public void setElementId(String elementId) {
    this.elementId = elementId;
  }

  public void setEntity(Entity entity) {
    this.entity = entity;
  }

  public void setOrdinal(Integer ordinal) {
    this.ordinal = ordinal;
  }

  public void setUiSupportedActions(List<UIAction> uiSupportedActions) {
    this.uiSupportedActions = uiSupportedActions;
  }

  @Override
  public String toString() {
    return "Element{" +
        "elementId='" + elementId + '\'' +
        ", entity=" + entity +
        ", ordinal=" + ordinal +
        ", uiSupportedActions=" + uiSupportedActions +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an Element never equals an ElementWithChildren,
    // even with the same four fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Element element = (Element) o;
    return Objects.equals(elementId, element.elementId) &&
        Objects.equals(entity, element.entity) &&
        Objects.equals(ordinal, element.ordinal) &&
        Objects.equals(uiSupportedActions, element.uiSupportedActions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(elementId, entity, ordinal, uiSupportedActions);
  }

  public static class Builder extends BaseElementBuilder<Builder> {

    @Override
    public Element build() {
      return new Element(elementId, entity, ordinal, uiSupportedActions);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

  /**
   * T is the concrete builder type; each with/add method returns self(), so a chain such as new
   * ElementWithChildren.Builder().withOrdinal(1).addElement(child) keeps the subclass type.
   */
  public abstract static class BaseElementBuilder<T extends BaseElementBuilder<T>> {

    protected String elementId;
    protected Entity entity;
    protected Integer ordinal;
    protected List<UIAction> uiSupportedActions;

    public T withElementId(String elementId) {
      this.elementId = elementId;
      return self();
    }

    public T withEntity(Entity entity) {
      this.entity = entity;
      return self();
    }

    public T withOrdinal(Integer ordinal) {
      this.ordinal = ordinal;
      return self();
    }

    public T withUISupportedActions(List<UIAction> uiSupportedActions) {
      this.uiSupportedActions = uiSupportedActions;
      return self();
    }

    /**
     * Creates an ArrayList only when no list is set; after withUISupportedActions the action goes
     * into the caller's list, and a later withUISupportedActions call drops everything added here.
     */
    public T addUISupportedAction(UIAction uiSupportedAction) {
      if (this.uiSupportedActions == null) {
        this.uiSupportedActions = new ArrayList<>();
      }
      this.uiSupportedActions.add(uiSupportedAction);
      return self();
    }

    public abstract Element build();

    protected abstract T self();
  }


}
