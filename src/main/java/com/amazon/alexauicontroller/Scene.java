/*
 * A value naming a screen by its id, created only through Builder since the constructor is
 * private; two scenes are equal exactly when their ids are equal, both null included.
 */
package com.amazon.alexauicontroller;

import java.util.Objects;

/**
 * The screen that UI state is reported for, named by its id.
 */
public class Scene {

  private String sceneId;

  private Scene(String sceneId) {
    this.sceneId = sceneId;
  }

  @Override
  public String toString() {
    return "Scene{" +
        "sceneId='" + sceneId + '\'' +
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
    Scene scene = (Scene) o;
    return Objects.equals(sceneId, scene.sceneId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sceneId);
  }

  public static class Builder {

    private String sceneId;

    public Builder withSceneId(String sceneId) {
      this.sceneId = sceneId;
      return this;
    }

    /**
     * Nothing is checked here, so a builder never given an id builds a scene whose id is null.
     */
    public Scene build() {
      return new Scene(sceneId);
    }
  }
}
