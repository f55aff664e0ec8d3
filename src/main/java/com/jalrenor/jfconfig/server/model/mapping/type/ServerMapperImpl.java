/*
 * Spring implementation of ServerMapper that copies fields between Server and DbServer through
 * their builders and returns null for null input. Only the Server-to-DbServer direction passes the
 * built entity to the injected JfConfigMapper's validate before returning it.
 */
package com.jalrenor.jfconfig.server.model.mapping.type;

import com.jalrenor.jfconfig.server.db.entity.DbServer;
import com.jalrenor.jfconfig.server.mapper.JfConfigMapper;
import com.jalrenor.jfconfig.server.model.Server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// See also the 'componentModel' parameter on the mapper interface's annotation
@Component
public class ServerMapperImpl implements ServerMapper {

    /**
     * Field injection means this is only set when Spring creates the bean; a hand-made instance
     * would have no mapper for validate.
     */
    @Autowired
    private JfConfigMapper jfConfigMapper;

    @Override
    public DbServer serverToDbServer(Server server) {
        if ( server == null ) {
            return null;
        }

        // Fields are copied one by one into the builder, so a field added to both classes stays
        // unmapped until a matching line is added here and below.
        DbServer.Builder dbServer = DbServer.builder();
        dbServer.id( server.getId() );
        dbServer.created( server.getCreated() );
        dbServer.nodeId( server.getNodeId() );
        dbServer.version( server.getVersion() );
        dbServer.lastHeartbeat( server.getLastHeartbeat() );
        final DbServer build = dbServer.build();
        // Validation sees the finished entity; if it throws, the caller receives no entity.
        jfConfigMapper.validate(build);
        return build;
    }

    @Override
    public Server dbServerToServer(DbServer entity) {
        if (entity == null) {
            return null;
        }

        Server.Builder serverBuilder = Server.builder();
        serverBuilder.id( entity.getId() );
        serverBuilder.nodeId( entity.getNodeId() );
        serverBuilder.version( entity.getVersion() );
        serverBuilder.lastHeartbeat( entity.getLastHeartbeat() );
        serverBuilder.created( entity.getCreated() );

        return serverBuilder.build();
    }
}
