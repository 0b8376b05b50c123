package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.SiteScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.SiteConfig;
import hydraulic.factory.tasks.BuildTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class CopiedSiteTask$DI {

  public static void build(Builder builder) {

    if (builder.isAddBeanFor(CopiedSiteTask.class, BuildTask.class, SiteScope.class)) {
      builder.register(new CopiedSiteTask(
      	builder.get(SiteTask.class, "!site"),
      	builder.get(SiteConfig.class, "!config"),
      	builder.get(AppConfig.class, "!appConfig")));
    }
  }
}
