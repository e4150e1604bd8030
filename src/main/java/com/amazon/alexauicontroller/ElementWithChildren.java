/*
 * Extends Element with a list of child ElementWithChildren nodes, so a tree of UI elements can be
 * described to any depth. Equality, hashing and toString cover the inherited fields plus the child
 * list, recursing through the tree.
 */
package com.amazon.alexauicontroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ElementWithChildren extends Element {

  private List<ElementWithChildren> elements;

  private ElementWithChildren() {
  }

  private ElementWithChildren(
      String elementId,
      Entity entity,
      Integer ordinal,
      List<UIAction> uiSupportedActions,
      List<ElementWithChildren> elements) {
    super(elementId, entity, ordinal, uiSupportedActions);
    this.elements = elements;
  }

  public List<ElementWithChildren> getElements() {
    return elements;
  }

  public void setElements(
      List<ElementWithChildren> elements) {
    this.elements = elements;
  }

  @Override
  public String toString() {
    // The inherited fields are private in Element, so they are read through the getters.
    return "ElementWithChildren{" +
        "elementId='" + getElementId() + '\'' +
        ", entity=" + getEntity() +
        ", ordinal=" + getOrdinal() +
        ", uiSupportedActions=" + getUiSupportedActions() +
        ", elements=" + elements +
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
    // Element.equals has already compared the four inherited fields, so only the child lists are
    // left to check.
    if (!super.equals(o)) {
      return false;
    }
    ElementWithChildren that = (ElementWithChildren) o;
    return Objects.equals(elements, that.elements);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), elements);
  }

  /**
   * Base methods return this builder through self() and the child-list methods return it directly,
   * so calls chain in any order.
   */
  public static class Builder extends BaseElementBuilder<Builder> {

    private List<ElementWithChildren> elements;

    public Builder withElements(List<ElementWithChildren> elements) {
      this.elements = elements;
      return this;
    }

    /**
     * Starts an ArrayList on first use; build passes this same list, so later addElement calls
     * also change an element that was already built.
     */
    public Builder addElement(ElementWithChildren element) {
      if (this.elements == null) {
        this.elements = new ArrayList<>();
      }
      this.elements.add(element);
      return this;
    }

    @Override
    public ElementWithChildren build() {
      return new ElementWithChildren(elementId, entity, ordinal, uiSupportedActions, elements);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
