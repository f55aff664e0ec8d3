/*
 * Lets a service admin run and query the migration of platform configuration at v1/migration. PUT
 * asks the migration checker first. If the migration is already done, it reports the checker's
 * current status with an "Already done." message and does not migrate again. Otherwise it calls
 * migrateConfigsFromAccess and reports the status that call returns. GET only reports the
 * checker's status. Both endpoints check for a service admin first and answer 200 with a
 * MigrationResponse holding the status's name() and a formatted message.
 */
package com.jalrenor.jfconfig.server.rest.resources;

import com.jalrenor.jfconfig.server.platformconfig.MigrationStatus;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMigrationChecker;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigServiceImpl;
import com.jalrenor.jfconfig.server.security.AuthorizationService;
import com.jalrenor.jfconfig.server.security.TokenPrincipal;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Path("v1/migration")
@Component
public class MigrationResource {

    private final AuthorizationService authorizationService;
    private final PlatformConfigServiceImpl platformConfigService;
    private final PlatformConfigMigrationChecker migrationChecker;

    @Inject
    public MigrationResource(AuthorizationService authorizationService,
                             PlatformConfigServiceImpl platformConfigService,
                             @Qualifier("migrationChecker") PlatformConfigMigrationChecker migrationChecker){
        this.authorizationService = authorizationService;
        this.platformConfigService = platformConfigService;
        this.migrationChecker = migrationChecker;
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response doMigration(@Context SecurityContext securityContext){
        authorizationService.assertServiceAdmin(((TokenPrincipal)securityContext.getUserPrincipal()));

        // Checking first means a repeated PUT does not run the migration a second time. It still
        // answers 200, and the message marks the migration as already done.
        if (migrationChecker.isMigrationDone()){
            MigrationStatus status = migrationChecker.migrationStatus();
            return Response.ok(MigrationResponse.builder().status(status.name()).message(
                    String.format("Tenant migration status %s. Already done.", status.name())
            ).build()).build();
        }

        // The reported status is the one the migration call returns, not a fresh read from the
        // checker.
        MigrationStatus status = platformConfigService.migrateConfigsFromAccess();
        return Response.ok(MigrationResponse.builder().status(status.name()).message(
                String.format("Tenant migration status %s", status.name())
        ).build()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response migrationStatus(@Context SecurityContext securityContext){
        authorizationService.assertServiceAdmin(((TokenPrincipal)securityContext.getUserPrincipal()));
        // This is a read-only path that never triggers a migration.
        MigrationStatus status = migrationChecker.migrationStatus();
        return Response.ok(MigrationResponse.builder().status(status.name()).message(
                String.format("Tenant migration status %s", status.name())
        ).build()).build();
    }
}
