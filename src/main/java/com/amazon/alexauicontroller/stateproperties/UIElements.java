/*
 * Pairs a Scene with the top-level list of ElementWithChildren trees for it, so the full element
 * hierarchy travels as one value. Builder gathers the scene and the list, and build passes both to
 * the private constructor unchanged. equals and hashCode compare deeply through the element trees.
 */
package com.amazon.alexauicontroller.stateproperties;

import com.amazon.alexauicontroller.ElementWithChildren;
import com.amazon.alexauicontroller.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UIElements {

  private Scene scene;
  private List<ElementWithChildren> elements;

  private UIElements() {
  }

  private UIElements(
      Scene scene,
      List<ElementWithChildren> elements) {
    this.scene = scene;
    this.elements = elements;
  }

  public Scene getScene() {
    return scene;
  }

  public List<ElementWithChildren> getElements() {
    return elements;
  }

  public void setScene(Scene scene) {
    this.scene = scene;
  }

  public void setElements(
      List<ElementWithChildren> elements) {
    this.elements = elements;
  }

  @Override
  public String toString() {
    return "UIElements{" +
        "scene=" + scene +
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
    UIElements that = (UIElements) o;
    // Order matters: the same elements in a different order are not equal.
    return Objects.equals(scene, that.scene) &&
        Objects.equals(elements, that.elements);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scene, elements);
  }

  public static class Builder {

    private Scene scene;
    private List<ElementWithChildren> elements;

    public Builder() {

    }

    public Builder withScene(Scene scene) {
      this.scene = scene;
      return this;
    }

    public Builder withElements(List<ElementWithChildren> elements) {
      this.elements = elements;
      return this;
    }

    /**
     * Creates the ArrayList on first use; if withElements came first the element is appended to
     * the caller's list, and a later withElements call discards elements added here.
     */
    public Builder addUIElement(ElementWithChildren element) {
      if (this.elements == null) {
        this.elements = new ArrayList<>();
      }
      this.elements.add(element);
      return this;
    }

    public UIElements build() {
      return new UIElements(scene, elements);
    }
  }
}
