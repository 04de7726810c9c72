package de.selsavel.server.data.mass.jpa.entities;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * Refers a source template {@link ProjectPermissionTemplateEntity} which defines the default roles
 * for all {@link CustomerProject} entities. {@link ProjectRoleEntity} object gets created when a
 * new {@link CustomerProject} entity is persisted, with the slightly difference of referring the
 * {@link SelsavelRole} object, instead of an {@link ProjectPermissionTemplateEntity} object.
 */
@Entity
public class ProjectPermissionTemplateEntity extends AbstractEntity {

  @ManyToOne
  private ProjectRoleTemplateEntity roleTemplate;

  private String templatePermission;

  public ProjectPermissionTemplateEntity(ProjectRoleTemplateEntity role,
      String templatePermission) {
    this.roleTemplate = role;
    this.templatePermission = templatePermission;
  }

  public ProjectPermissionTemplateEntity() {}

  public String getTemplatePermission() {
    return templatePermission;
  }

  public ProjectRoleTemplateEntity getRoleTemplate() {
    return roleTemplate;
  }

  @Override
  public String toString() {
    return "SelsavelPermission [perm=" + this.templatePermission + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Equality also requires the superclass's equality, and hashCode mixes in its hash to stay
    // consistent with that.
    if (!super.equals(o)) {
      return false;
    }
    ProjectPermissionTemplateEntity that = (ProjectPermissionTemplateEntity) o;
    // The roleTemplate comparison calls that entity's equals. Because ProjectRoleTemplateEntity
    // does not override it, the comparison rests on whatever AbstractEntity defines.
    return Objects.equals(roleTemplate, that.roleTemplate)
        && Objects.equals(templatePermission, that.templatePermission);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), roleTemplate, templatePermission);
  }
}
