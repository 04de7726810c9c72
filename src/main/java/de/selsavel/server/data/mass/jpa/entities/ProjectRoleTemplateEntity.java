package de.selsavel.server.data.mass.jpa.entities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Role template entity holding a set of
 * {@link de.selsavel.server.data.mass.jpa.entities.ProjectPermissionTemplateEntity}.
 * <p>
 * On the creation of a new {@link CustomerProject}, the set of
 * {@link de.selsavel.server.data.mass.jpa.entities.ProjectPermissionTemplateEntity} will be
 * instantly copied to the project as {@link ProjectRoleEntity}s.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "name"))
public class ProjectRoleTemplateEntity extends AbstractEntity {

  @Column(unique = true)
  private String name;

  public ProjectRoleTemplateEntity() {}

  public ProjectRoleTemplateEntity(String name) {
    this.name = name;
  }

  /**
   * The associated permissions of this role
   */
  @OneToMany(mappedBy = "roleTemplate", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  private final Set<ProjectPermissionTemplateEntity> permissions = new HashSet<>();

  /**
   * Returns a immutable view of the associated selsavel permissions.
   *
   * @return Permission set
   */
  public Set<ProjectPermissionTemplateEntity> getPermissions() {
    return Collections.unmodifiableSet(permissions);
  }

  public String getName() {
    return name;
  }

  /**
   * Duplicates are detected by permission text, not by set equality, so equal text is added only
   * once.
   */
  public void addPermission(String permission) {
    Objects.requireNonNull(permission);
    // only add new permission if not already present
    if (!permissions.stream()
        .anyMatch(testPermission -> testPermission.getTemplatePermission().equals(permission))) {
      // The back reference is set here, because the mapping is owned by the roleTemplate side.
      permissions.add(new ProjectPermissionTemplateEntity(this, permission));
    }
  }

}
