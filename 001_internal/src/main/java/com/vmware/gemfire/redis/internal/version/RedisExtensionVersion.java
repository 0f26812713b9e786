/*
 * Gives Geode's component-version mechanism this extension's name and version, loading a
 * properties resource beside the class at construction; the version and the details map both come
 * from those properties.
 */
package com.vmware.gemfire.redis.internal.version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.geode.internal.version.ComponentVersion;
import org.jetbrains.annotations.NotNull;

public class RedisExtensionVersion implements ComponentVersion {
  private final Properties versionProperties = new Properties();

  public static final String BASE_NAME = "GemFire-For-Redis-Apps";

  public RedisExtensionVersion() {
    URL versionInfoFile =
        getClass().getResource("RedisExtensionVersion.properties");
    try (InputStream versionInfo = versionInfoFile.openStream()) {
      versionProperties.load(versionInfo);
    } catch (IOException e) {
      // A read failure makes construction fail unchecked rather than leaving the properties empty.
      throw new IllegalStateException(e);
    }
  }

  @Override
  @NotNull
  public String getName() {
    return "VMware GemFire for Redis Apps";
  }

  @Override
  @NotNull
  public String getVersion() {
    // Looks up the key "GemFire-For-Redis-Apps-Version".
    return versionProperties.getProperty(BASE_NAME + "-Version");
  }

  @NotNull
  public Map<@NotNull String, @NotNull String> getDetails() {
    // Keys and values become strings; if two keys give the same string, the later value wins.
    return versionProperties.entrySet().stream()
        .collect(Collectors.toMap(e -> String.valueOf(e.getKey()), e -> String.valueOf(e.getValue()),
            (prev, next) -> next, HashMap::new));
  }
}
