/*
 * Picks an engine per program name, falling back to the default when the name has no entry.
 */
package com.fenvovel.onboard.commons.request;

import java.util.HashMap;
import java.util.Map;

public class EngineConfig<T> {
  private T defaultEngine;
  private Map<String, T> map = new HashMap<>();

  public EngineConfig(T defaultEngine) {
    super();
    this.defaultEngine = defaultEngine;
  }
  
  public T getEngine(String program) {
    T engine = map.get(program);
    if(engine == null) {
      engine = getDefaultEngine();
    }
    return engine;
  }
  
  public T getDefaultEngine() {
    return defaultEngine;
  }

  public void setDefaultEngine(T defaultEngine) {
    this.defaultEngine = defaultEngine;
  }
  
  /**
   * Null engines are ignored, so getEngine only falls back to the default because a name is
   * absent.
   */
  public void addEngine(String program, T engine){
      if(engine!=null)
        map.put(program, engine);
  }
}
