/*
 * Converts between JSON strings and objects with Jackson. Each call builds a new ObjectMapper, so
 * configuration never carries over between calls. When the flag is false, deserialization skips
 * unknown and ignored properties instead of throwing; failures come back as
 * JsonProcessingException.
 */
package oracle.tmm.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A util class for object json string mapping.
 */
public class ObjectMapperUtil
{
  private ObjectMapperUtil() {}
  
  public static <T> T stringToObject(String value, Class<T> className, boolean failOnUnknownProperties) throws JsonProcessingException
  {
    ObjectMapper objectMapper = new ObjectMapper();
    if(!failOnUnknownProperties)
    {
      setFailOnUnknownProperties(objectMapper);
    }
    return objectMapper.readValue(value, className);
  }
  
  public static <T> String objectToString(T inputObject, boolean failOnUnknownProperties) throws JsonProcessingException
  {
    ObjectMapper objectMapper = new ObjectMapper();
    if(!failOnUnknownProperties)
    {
      setFailOnUnknownProperties(objectMapper);
    }
    return objectMapper.writeValueAsString(inputObject);
  }
  
  /**
   * Turns off both checks, so a JSON field with no matching property, or one marked ignored, is
   * skipped instead of raising an error.
   */
  private static void setFailOnUnknownProperties(ObjectMapper objectMapper)
  {
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
  }
}
