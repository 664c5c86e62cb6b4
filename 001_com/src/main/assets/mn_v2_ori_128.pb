input input:0
output Logits/Softmax:0 2 softmax
