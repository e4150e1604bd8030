/*
 * Pairs a Scene with the one Element that has focus, and refuses any ElementWithChildren for that
 * element, so the focused entry never carries a child list. Both setElement and
 * Builder.withElement apply the check. The constructor is private and is called only from build,
 * which passes along the already checked value.
 */
package com.amazon.alexauicontroller.stateproperties;

import com.amazon.alexauicontroller.Element;
import com.amazon.alexauicontroller.ElementWithChildren;
import com.amazon.alexauicontroller.Scene;

import java.util.Objects;

public class FocusedUIElement {

  private Scene scene;
  private Element element;

  private FocusedUIElement(){}

  private FocusedUIElement(
      Scene scene,
      Element element) {
    this.scene = scene;
    this.element = element;
  }

  public Scene getScene() {
    return scene;
  }

  public Element getElement() {
    return element;
  }

  public void setScene(Scene scene) {
    this.scene = scene;
  }

  public void setElement(Element element) {
    // instanceof is false for null, so null is accepted and clears the element.
    if (element instanceof ElementWithChildren) {
      throw new IllegalArgumentException(
          "The provided element should strictly be an"
              + " instance of " + Element.class
              + ", any element which is instance of " + ElementWithChildren.class
              + " is not accepted."
      );
    }
    this.element = element;
  }

  @Override
  public String toString() {
    return "FocusedUIElement{" +
        "scene=" + scene +
        ", element=" + element +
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
    FocusedUIElement that = (FocusedUIElement) o;
    return Objects.equals(scene, that.scene) &&
        Objects.equals(element, that.element);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scene, element);
  }

  public static class Builder {

    private Scene scene;
    private Element element;

    public Builder() {
    }

    public Builder withScene(Scene scene) {
      this.scene = scene;
      return this;
    }

    /**
     * Same rule as setElement, checked here so the exception comes from the builder step that
     * passed the wrong type rather than from build.
     */
    public Builder withElement(Element element) {
      if (element instanceof ElementWithChildren) {
        throw new IllegalArgumentException(
            "The provided element should strictly be an"
                + " instance of " + Element.class
                + ", any element which is instance of " + ElementWithChildren.class
                + " is not accepted."
        );
      }
      this.element = element;
      return this;
    }

    /**
     * No field is required; a scene or element never set stays null.
     */
    public FocusedUIElement build() {
      return new FocusedUIElement(scene, element);
    }
  }
}
