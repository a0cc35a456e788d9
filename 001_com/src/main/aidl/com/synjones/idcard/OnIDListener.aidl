package com.synjones.idcard;

interface OnIDListener {
}
