/*
 * Serializable value pairing a tool id with its realm, written to JSON under the names "id" and
 * "realm"; equals and hashCode both use exactly these two fields.
 */
package de.selsavel.server.connect.tool.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class ToolDTO implements Serializable {

  private static final long serialVersionUID = -6513330284433959935L;
  
  @JsonProperty("id")
  String id;
  
  @JsonProperty("realm")
  String realm;
  
  public ToolDTO() {}
  /**
   * Rejects a null id or realm with NullPointerException; empty strings are accepted.
   */
  public ToolDTO(String id, String realm) {
    Objects.requireNonNull(id);
    Objects.requireNonNull(realm);
    
    this.id = id;
    this.realm = realm;
  }
  
  public String getId() {
    return id;
  }
  
  public String getRealm() {
    return realm;
  }
  
  @Override
  public boolean equals(Object obj) {
    if(obj instanceof ToolDTO)  {
      ToolDTO toolObj = (ToolDTO) obj;
      return toolObj.id.equals(id) && toolObj.realm.equals(realm);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return Objects.hash(id, realm);
  }
}
