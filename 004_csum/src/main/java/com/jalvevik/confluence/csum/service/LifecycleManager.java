package com.jalvevik.confluence.csum.service;

import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A component which is able to manage object lifecycle and more specifically, cleanup code
 * on object destruction.
 */
@Component
public class LifecycleManager implements InitializingBean, DisposableBean {

    private final ICSUMCacheManager fCacheManager;
    @Autowired
    public LifecycleManager(ICSUMCacheManager cacheManager) {
        fCacheManager = cacheManager;
    }

    @Override
    public void destroy() {
        // Clears every cache when the bean is destroyed.
        fCacheManager.flushAll();
    }

    @Override
    public void afterPropertiesSet() {

    }
}
