package com.selrenix.valocloud.clean_arch_try.actions;

import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.clean_arch_try.RestLoginApi;
import com.selrenix.valocloud.clean_arch_try.requests.BindDeviceRequestData;
import com.selrenix.valocloud.clean_arch_try.requests.CreateDeviceRequestData;
import com.selrenix.valocloud.clean_arch_try.requests.LoginRequest;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;
import com.selrenix.valocloud.model.responses.ResponseLogin;
import com.selrenix.valocloud.utils.DeviceUUIDFactory;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UtilWeb;

import io.reactivex.Single;

import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class AuthAction implements Callable<ResponseLogin> {

    private String login;
    private String password;
    private String deviceId;

    private ResponseLogin mResponseLogin;

    public static Single<ResponseLogin> observe(String login, String password,String deviceId) {
        return Single.fromCallable(new AuthAction(login,password,deviceId));
    }

    public AuthAction(String login, String password,String deviceId) {
        this.login = login;
        this.password = password;
        this.deviceId = deviceId;
    }

    @Override
    public ResponseLogin call() throws Exception {
        return process();
    }

    private ResponseLogin process() throws Exception { // rx передаст в onError
        // check fields
        if (!checkFields()) return null;
        // do auth
        Response<ResponseLogin> response = doAuth();
        // handle response
        if (response != null) {
            handleAuthResponse(response);
        }

        if (mResponseLogin!=null) {
            return mResponseLogin; // передаст в onSuccess
        } else {
            throw new Exception("response is Null"); // передаст в onError
        }
    }


    private void handleAuthResponse(Response<ResponseLogin> response) throws Exception {
        switch (response.code()) {
            case 200: // login with created device
                handleLoginWithDevice(response);
                break;
            case 201: // login with device creating
                handleDeviceCreated(response);
                break;
            case 207: // login and find list of device
                handleMultiplyChoice(response);
                break;
        }
    }

    private Response<ResponseLogin> doAuth() throws Exception {
        RestLoginApi restLoginApi = NexeticApplication.getRestLoginApi();
        Call<ResponseLogin> call = restLoginApi.login(new LoginRequest(login, password,this.deviceId));
        Response<ResponseLogin> response;
        response = call.execute();
        if (response==null) throw new Exception("Some exception"); // что то совсем не так
        if (UtilWeb.checkResponse(response)) {
            return response;
        } else {
            if (response.code() == 404) { // проблема с DEVICE ID
                if ((response.errorBody()!=null)&&
                        response.errorBody().string().contains("device_not_found")) { // DEVICE ID не пойман
                    handleDeviceNotFound();
                } else { // обработчик 404, но по разным проблемам будет много всего...
                    throw new HttpException(response);
                }
            } else { // обработчик всех НЕ 404, но по разным проблемам будет много всего...
                throw new HttpException(response);
            }
        }
        return null; // вернули, значит все по списку уже сделали внутри
    }

    private void handleDeviceNotFound() throws Exception {
        this.deviceId = null;
        handleAuthResponse(doAuth());
    }

    private Response<ResponseLogin> requestBindDevice(String deviceId) throws Exception {
        RestLoginApi restLoginApi = NexeticApplication.getRestLoginApi();
        Call<ResponseLogin> responseCall = restLoginApi.bindDevice(new BindDeviceRequestData(deviceId));
        Response<ResponseLogin> response = responseCall.execute();
        if (UtilWeb.checkResponse(response)) {
            return response;
        } else {
            throw new HttpException(response);
        }
    }

    private Response<ResponseLogin> requestCreateDevice(String name, String type, String serialNumber) throws Exception {
        RestLoginApi restLoginApi = NexeticApplication.getRestLoginApi();
        Call<ResponseLogin> loginCall = restLoginApi.createDevice(new CreateDeviceRequestData(name, type, serialNumber));
        Response<ResponseLogin> response = loginCall.execute();
        if (UtilWeb.checkResponse(response)) {
            return response;
        } else {
            throw new HttpException(response);
        }
    }

    private void handleMultiplyChoice(Response<ResponseLogin> rResponse) throws Exception {
        ResponseLogin mResponseLogin = rResponse.body();
        String tmp_token = mResponseLogin.getTmp_token();
        RestLoginApi restLoginApi = NexeticApplication.getRestLoginApi();
        restLoginApi.setToken(tmp_token); // поставили токен_tmp
        if ((mResponseLogin!=null)&&(mResponseLogin.getDeviceList()!=null)) {
            // получили список девайсов, попробуем найти, здесь текущий?
            Device mCurrent = findCurrentDevice(DeviceUUIDFactory.getInstance().getDeviceSerialNumber(), mResponseLogin.getDeviceList());
            if (null != mCurrent) {
                // нашли свой девайс
                Response<ResponseLogin> response = requestBindDevice(mCurrent.getId()); // потому зацеплю его
                handleAuthResponse(response);
                return; // вышли, ничего больше не надо
            } else {
                // не нашли такого девайса, значит нужно создавать и логиниться
                String serialNumber = DeviceUUIDFactory.getInstance().getDeviceSerialNumber();
                Response<ResponseLogin> response = requestCreateDevice(DeviceUUIDFactory.getInstance().generateDeviceDisplayName(),
                        Settings.getDeviceType(), serialNumber);
                handleAuthResponse(response);
                return; // вышли, ничего больше не надо
            }
        } else {
           throw new Exception("Some exception");
        }
    }

    private void handleDeviceCreated(Response<ResponseLogin> response) {
        handleLoginSuccess(response);
    }

    private void handleLoginWithDevice(Response<ResponseLogin> response) {
        handleLoginSuccess(response);
    }

    private void handleLoginSuccess(Response<ResponseLogin> rResponse) { // здесь "ОС" все, что можно было сделать
        mResponseLogin = rResponse.body();
    }

    /**
     * Метод поиска устройства(редко бывает)
     * @param serialNumber сериный номер устройства
     * @param mDeviceList список девайсов которые вернет сервер
     * @return полученное девайсо из списка, или null
     */
    private Device findCurrentDevice(String serialNumber, DeviceList mDeviceList) {
        for (Device mDevice:mDeviceList) {
            if (serialNumber.equals(mDevice.getSerialNumber())) {
                return mDevice;
            }
        }
        return null;
    }

    private boolean checkFields() throws Exception {

        // check mEmailEdittext
        if (login.equals("")) {
            throw new Exception("Empty email");
        }

        if (!validateEmail(login)) {
            throw new Exception("Error email format");
        }

        // check mPasswordEdittext
        if (password.equals("")) {
            throw new Exception("Empty password");
        }

        if (!validatePassword(password)) {
            throw new Exception("Error in password");
        }

        return true;
    }

    private boolean validateEmail(String email) {
        email = UtilWeb.toLowCaseWithTrim(email);
        // todo add all valid checks
        if (!UtilWeb.isEmailValid(email)) {
            return false;
        }
        return true;
    }

    private boolean validatePassword(String password) {
        password = UtilWeb.toLowCaseWithTrim(password);
        // todo add all valid checks
        return !password.isEmpty();
    }

    // throws exception to RX( onError )
    // return response to RX( onSuccess )
    // always repost input data to RX
}
