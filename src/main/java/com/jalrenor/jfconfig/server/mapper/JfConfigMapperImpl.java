package com.jalrenor.jfconfig.server.mapper;

import org.springframework.stereotype.Component;

/**
 * Spring component for the mapper; all its methods are interface defaults.
 */
@Component
public class JfConfigMapperImpl implements JfConfigMapper {

}
