/**
 * Declares the Vert.x codegen module core-module-streaming for this service package.
 */
@ModuleGen(groupPackage = "com.sk.bds.core.module.streaming.service", name = "core-module-streaming")
package com.sk.bds.core.module.streaming.service;

import io.vertx.codegen.annotations.ModuleGen;
