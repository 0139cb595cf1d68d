package com.selrenix.valocloud.requests;

import android.app.Application;

import com.octo.android.robospice.SpringAndroidSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

import java.nio.charset.Charset;
import java.util.List;

import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * RoboSpice service that runs the REST requests queued by RequestService.
 */
public class CustomSpringSpiceService extends SpringAndroidSpiceService {

    @Override
    public int getThreadCount() {
        // As many requests as BackupController keeps in process at once.
        return 5;
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        // No persisters are added, so request results are not cached.
        return new CacheManager();
    }

    /**
     * The String converter comes before Jackson: the requests send their JSON bodies as ready-made
     * text, which Jackson would quote again, and results typed String take any body. Form covers
     * the url-encoded and multipart bodies, bytes the raw parts; Jackson reads the typed models.
     */
    @Override
    public RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
        converters.add(new ByteArrayHttpMessageConverter());
        converters.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        converters.add(new FormHttpMessageConverter());
        converters.add(new MappingJackson2HttpMessageConverter());
        return restTemplate;
    }
}
