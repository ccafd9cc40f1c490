/*
 * Starts a clustered Vert.x instance that uses Hazelcast, configured from a YAML file, and deploys
 * SignatureValidator once the cluster join succeeds. If the join fails, the cause is only printed.
 */
package com.alsalor.digitalsign;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.FileNotFoundException;

public class Main {

  public static void main(String[] args) throws FileNotFoundException {
    FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
    ClusterManager mgr = new HazelcastClusterManager(yamlConfig);
    VertxOptions options = new VertxOptions().setClusterManager(mgr);
    // 1000*60*2 is 120000 ms, so blocked-thread checks run every two minutes.
    options.setBlockedThreadCheckInterval(1000*60*2);
    Vertx.clusteredVertx(options, (AsyncResult<Vertx> res) -> {
      if (res.succeeded()) {
        Vertx vertx = res.result();
        vertx.deployVerticle(new SignatureValidator());
      } else {
        System.out.println(res.cause());
      }
    });
  }
}
