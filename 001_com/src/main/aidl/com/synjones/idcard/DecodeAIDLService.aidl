package com.synjones.idcard;

import com.synjones.idcard.OnIDListener;

interface DecodeAIDLService {
    void regIDListener(OnIDListener listener);
}
