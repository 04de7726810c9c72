package de.selsavel.server.data.attributes;

/**
 * 
 * Registered attribute described only by its url and value class, e.g. for an attribute not existing in the current
 * project context.
 * 
 *
 */
public class RegisteredAttributeWrapper implements RegisteredAttribute {

  /**
   * Fixed so serialized wrappers stay compatible while the fields are unchanged.
   */
  private static final long serialVersionUID = -5305908383835913218L;

  private String url;

  private Class<?> valueClass;


  /**
   * Neither argument is checked for null.
   */
  public RegisteredAttributeWrapper(final String url, final Class<?> valueClass) {
    this.url = url;
    this.valueClass = valueClass;
  }

  @Override
  public Class<?> getValueClass() {
    return valueClass;
  }

  @Override
  public String getUrl() {
    return url;
  }

}
