// Stand-in for the framework's liuli module: dictionary labels from a config of value to label.
package com.af.v4.system.common.liuli.dict.service;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import org.springframework.stereotype.Service;

@Service
public class LiuLiDictService {
    private final LiuLiConfigService liuLiConfigService;

    public LiuLiDictService(LiuLiConfigService liuLiConfigService) {
        this.liuLiConfigService = liuLiConfigService;
    }

    public String getDictLabel(String dictKey, String value) {
        return liuLiConfigService.get(dictKey, true).optString(value, value);
    }
}
