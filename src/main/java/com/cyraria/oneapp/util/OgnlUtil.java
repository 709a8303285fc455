package com.cyraria.oneapp.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import ognl.AccessibleObjectHandler;
import ognl.MemberAccess;
import ognl.Ognl;
import ognl.OgnlException;

/**
 * OGNL evaluation helpers. Every call builds a fresh context that allows only public members.
 */
public class OgnlUtil
{
  public static void testCode(final String hostText) {
    final Map wrapper = new HashMap();
    wrapper.put("hostText", hostText);
    GenericTokenParser parser = new GenericTokenParser("${", "}", new TokenHandler()
    {
      @Override
      public String handleToken(String token) throws OgnlException
      {
        Object val = OgnlUtil.getValue(token, wrapper);
        return val == null ? "" : String.valueOf(val);
      }
    });
    try {
      // The expression calls a static method through OGNL's @class@method syntax and reads
      // hostText from the wrapper map.
      String result = parser.parse("${(@com.cyraria.oneapp.AppSettings@getApplicationWebServiceUrl().length() + hostText.length()) * 5}");
      System.out.println(result);
    }
    catch (OgnlException e) {
      throw new RuntimeException(e);
    }
  }
  public static Object getValue(String expression, Object root)
    throws OgnlException
  {
    // The expression is parsed on every call, with no cached parse.
    return Ognl.getValue(Ognl.parseExpression(expression), Ognl.createDefaultContext(root, new DefaultMemberAccess(false)), root);
  }

  public static <T> T getValue(String expression, Object root, Class<T> resultType)
    throws OgnlException
  {
   return (T) Ognl.getValue(Ognl.parseExpression(expression), Ognl.createDefaultContext(root, new DefaultMemberAccess(false)), root, resultType);
  }

  /**
   * Sets a property to a new value by running an OGNL expression against
   * the primary object.
   *
   * @param expression The expression to run.
   * @param root       The root object the expression is evaluated against.
   * @param newValue   The value to set.
   *
   * @throws ognl.OgnlException on errors in evaluating the expression.
   */
  public static void setValue(String expression, Object root, Object newValue)
    throws OgnlException
  {
    Ognl.setValue(Ognl.parseExpression(expression), Ognl.createDefaultContext(root, new DefaultMemberAccess(false)), root, newValue);
  }

  /**
   * Replaces each openToken..closeToken span with the handler's result. A backslash before either
   * token makes it literal, and an unclosed open token is copied through unchanged.
   */
  public static class GenericTokenParser
  {
    private final String closeToken;

    private final TokenHandler handler;

    private final String openToken;

    /**
     * Create a new instance.
     *
     * @param openToken  token that begins the property to parse
     * @param closeToken token that ends the property to parse
     * @param handler    handler that will replace tokens with their actual
     *                   values
     */
    public GenericTokenParser(String openToken, String closeToken,
                              TokenHandler handler)
    {
      this.openToken = openToken;
      this.closeToken = closeToken;
      this.handler = handler;
    }

    /**
     * Parse the given text for tokens.  For each recognized token the
     * registered {@link TokenHandler} will be invoked and its
     * response will replace the current contents of the token in the
     * text.
     *
     * @param text text to parse
     *
     * @return the text possibly modified during the parse.
     */
    public String parse(String text) throws OgnlException
    {
      if (text == null || text.isEmpty())
      {
        return "";
      }

      // search open token
      int start = text.indexOf(openToken);
      if (start == -1)
      {
        return text;
      }

      // offset marks the first source char not yet copied into builder.
      final char[] src = text.toCharArray();
      int offset = 0;
      final StringBuilder builder = new StringBuilder();
      StringBuilder expression = null;
      while (start > -1)
      {
        if (start > 0 && src[start - 1] == '\\')
        {
          // this open token is escaped. remove the backslash and continue.
          builder.append(src, offset, start - offset - 1).append(openToken);
          offset = start + openToken.length();
        }
        else
        {
          // found open token. let's search close token.
          if (expression == null)
          {
            expression = new StringBuilder();
          }
          else
          {
            // One buffer is reused for every token and cleared before each new one.
            expression.setLength(0);
          }
          builder.append(src, offset, start - offset);
          offset = start + openToken.length();
          int end = text.indexOf(closeToken, offset);
          while (end > -1)
          {
            if (end > offset && src[end - 1] == '\\')
            {
              // this close token is escaped. remove the backslash and continue.
              expression.append(src, offset, end - offset - 1).append(closeToken);
              offset = end + closeToken.length();
              end = text.indexOf(closeToken, offset);
            }
            else
            {
              expression.append(src, offset, end - offset);
              break;
            }
          }
          if (end == -1)
          {
            // close token was not found.
            builder.append(src, start, src.length - start);
            // Everything from the open token to the end is copied as-is, and the loop ends because
            // no further search can succeed.
            offset = src.length;
          }
          else
          {
            builder.append(handler.handleToken(expression.toString()));
            offset = end + closeToken.length();
          }
        }
        start = text.indexOf(openToken, offset);
      }
      if (offset < src.length)
      {
        builder.append(src, offset, src.length - offset);
      }
      return builder.toString();
    }
  }

  /**
   * Decides member visibility for OGNL by modifier, and temporarily makes allowed non-public
   * members accessible.
   */
  public static class DefaultMemberAccess implements MemberAccess {
    private static final AccessibleObjectHandler _accessibleObjectHandler = AccessibleObjectHandlerPreJDK9.createHandler();

    public boolean allowPrivateAccess = false;
    public boolean allowProtectedAccess = false;
    public boolean allowPackageProtectedAccess = false;

    public DefaultMemberAccess(boolean allowAllAccess) {
      this(allowAllAccess, allowAllAccess, allowAllAccess);
    }

    public DefaultMemberAccess(boolean allowPrivateAccess, boolean allowProtectedAccess, boolean allowPackageProtectedAccess) {
      super();
      this.allowPrivateAccess = allowPrivateAccess;
      this.allowProtectedAccess = allowProtectedAccess;
      this.allowPackageProtectedAccess = allowPackageProtectedAccess;
    }

    public boolean getAllowPrivateAccess() {
      return allowPrivateAccess;
    }

    public void setAllowPrivateAccess(boolean value) {
      allowPrivateAccess = value;
    }

    public boolean getAllowProtectedAccess() {
      return allowProtectedAccess;
    }

    public void setAllowProtectedAccess(boolean value) {
      allowProtectedAccess = value;
    }

    public boolean getAllowPackageProtectedAccess() {
      return allowPackageProtectedAccess;
    }

    public void setAllowPackageProtectedAccess(boolean value) {
      allowPackageProtectedAccess = value;
    }

    @Override
    public Object setup(Map context, Object target, Member member, String propertyName) {
      // Returns FALSE only when accessibility was changed, so restore knows to undo it; null means
      // nothing to restore.
      Object result = null;
      if (isAccessible(context, target, member, propertyName)) {
        AccessibleObject accessible = (AccessibleObject) member;
        if (!accessible.isAccessible()) {
          result = Boolean.FALSE;
          _accessibleObjectHandler.setAccessible(accessible, true);
        }
      }
      return result;
    }

    @Override
    public void restore(Map context, Object target, Member member, String propertyName, Object state) {
      if (state != null) {
        AccessibleObject accessible = (AccessibleObject) member;
        boolean stateboolean = ((Boolean) state).booleanValue();
        // setup only ever records FALSE, so TRUE here signals a mismatched setup and restore pair.
        if (stateboolean)
          throw new IllegalArgumentException("Improper restore state [" + stateboolean +
            "] for target [" + target + "], member [" + member + "], propertyName [" + propertyName + "]");

        _accessibleObjectHandler.setAccessible(accessible, stateboolean);
      }
    }

    @Override
    public boolean isAccessible(Map context, Object target, Member member, String propertyName) {
      boolean result;

      int modifiers = member.getModifiers();
      // Public members are always allowed; other members depend on the flag for their modifier.
      result = Modifier.isPublic(modifiers);
      if (!result) {
        if (Modifier.isPrivate(modifiers))
          result = getAllowPrivateAccess();
        else
        if (Modifier.isProtected(modifiers))
          result = getAllowProtectedAccess();
        else
          result = getAllowPackageProtectedAccess();
      }

      return result;
    }
  }

  /**
   * This class implements the {@link AccessibleObjectHandler} interface to use runtimes earlier
   * than JDK9.
   *
   */
  static class AccessibleObjectHandlerPreJDK9 implements AccessibleObjectHandler {
    private AccessibleObjectHandlerPreJDK9()
    {
    }

    static AccessibleObjectHandler createHandler()
    {
      return new AccessibleObjectHandlerPreJDK9();
    }

    @Override
    public void setAccessible(final AccessibleObject target, final boolean value)
    {
      target.setAccessible(value);
    }
  }

  /**
   * A {@code TokenHandler} is used in conjunction with a {@link GenericTokenParser} to
   * scan strings and perform operation on tokens encountered in the string.
   */
  public interface TokenHandler
  {
    /**
     * Handles a single token.
     *
     * @param token token to handle
     *
     * @return the token transformation
     */
    String handleToken(String token) throws OgnlException;
  }
}
